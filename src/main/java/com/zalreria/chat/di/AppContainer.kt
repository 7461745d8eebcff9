/*
 * Builds the app's long-lived objects once and, through start, ties them to the process lifecycle
 * and to login state. Everything runs on one shared scope on the default dispatcher. A single API
 * client and token store feed every repository, the socket and the image loader. The chat and
 * secret-chat repositories reference each other, so one link is set after both exist. start
 * launches background receiving, update checks and foreground tracking, plus a per-login session
 * that is torn down and cleaned up whenever login state changes.
 */
package com.zalreria.chat.di

import android.content.Context
import android.os.SystemClock
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import coil3.ImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.network.ktor3.KtorNetworkFetcherFactory
import coil3.request.CachePolicy
import com.zalreria.chat.background.BackgroundReceiving
import com.zalreria.chat.background.BackgroundSettings
import com.zalreria.chat.background.MessageNotifier
import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.ChatSocket
import com.zalreria.chat.data.remote.dto.appJson
import com.zalreria.chat.data.repository.AuthRepository
import com.zalreria.chat.data.repository.ChatRepository
import com.zalreria.chat.data.repository.GroupRepository
import com.zalreria.chat.data.repository.MediaRepository
import com.zalreria.chat.data.repository.ProfileRepository
import com.zalreria.chat.data.repository.SecretChatRepository
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.media.VoiceMediaCache
import com.zalreria.chat.media.decodeWaveform
import com.zalreria.chat.update.AppUpdates
import com.zalreria.chat.update.VersionSource
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toOkioPath

/** Manual wiring of the app's long-lived singletons. */
class AppContainer(context: Context) {
    /**
     * The SupervisorJob keeps a failing child, such as an update check or a session, from
     * cancelling its siblings or the scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Tokens live in their own preferences file, and this one store is handed to both the API
     * client and the login session.
     */
    private val tokenStore = TokenStore(
        PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile("auth") },
        ),
    )

    /** The backend: the system property chat.baseUrl points the app at another server. */
    private val baseUrl = System.getProperty("chat.baseUrl") ?: "https://messenger.example"

    /**
     * This one client is shared by all repositories, by the socket opener and by the image
     * loader's network fetcher.
     */
    private val apiClient = ApiClient(
        baseUrl = baseUrl,
        engine = OkHttp.create {
            config {
                // Keep-alive pings on idle connections.
                pingInterval(15, TimeUnit.SECONDS)
            }
        },
        tokenStore = tokenStore,
    )

    val authRepository = AuthRepository(apiClient, tokenStore)
    val profileRepository = ProfileRepository(apiClient)

    /** Media cache directory, deleted when a session ends. */
    internal val mediaDirectory = File(context.cacheDir, "media")

    val mediaRepository = MediaRepository(apiClient)

    /** Voice-note cache; cleared when a session ends. */
    val voiceMedia = VoiceMediaCache(
        cacheDir = context.cacheDir,
        download = mediaRepository::download,
        decode = ::decodeWaveform,
    )

    val stickerRepository = StickerRepository(
        preferences = PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile("stickers") },
        ),
        api = apiClient,
    )

    /**
     * This uses a separate OkHttp engine and gets no token store, so version checks do not go
     * through the API client.
     */
    private val versionSource = VersionSource(
        engine = OkHttp.create(),
        versionUrl = "$baseUrl/downloads/version.json",
    )

    /**
     * SystemClock.elapsedRealtime is passed as the clock because it keeps counting during deep
     * sleep and ignores wall-clock changes.
     */
    val updates = AppUpdates(
        currentCode = 8,
        preferences = PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile("updates") },
        ),
        fetch = versionSource::fetch,
        elapsedMillis = SystemClock::elapsedRealtime,
    )

    // Own loader rather than Coil's singleton, so its caches can be wiped when a session ends
    // (see `start()`).
    val imageLoader = ImageLoader.Builder(context)
        .components {
            // The lambda reads apiClient.httpClient each time a fetch is made, so Uri images load
            // through the API client's HTTP client.
            add(
                factory = KtorNetworkFetcherFactory(httpClient = { apiClient.httpClient }),
                type = Uri::class,
            )
        }
        .diskCache {
            // The limit is 64 × 1024 × 1024 = 67,108,864 bytes, stored under cacheDir/stickers.
            // The default disk policy below is DISABLED, so only requests that set their own
            // policy use this cache.
            DiskCache.Builder()
                .directory(File(context.cacheDir, "stickers").toOkioPath())
                .maxSizeBytes(64L * 1024 * 1024)
                .build()
        }
        .diskCachePolicy(CachePolicy.DISABLED)
        .build()
    /**
     * The socket opens its connection through the API client and passes along the `background` flag
     * it is given.
     */
    private val chatSocket = ChatSocket({ background -> apiClient.openSocket(background) })
    /**
     * foreground starts false and is switched later by the lifecycle observer in start.
     * Invalidation removes only memory-cache entries whose key string equals
     * mediaRepository.url(id) exactly.
     */
    val chatRepository = ChatRepository(
        api = apiClient,
        socket = chatSocket,
        scope = applicationScope,
        mediaRepository = mediaRepository,
        // Drops the cached image and voice data of a media item that changed.
        onMediaRecalled = { id ->
            imageLoader.memoryCache?.let { cache ->
                cache.keys.filter { it.key == mediaRepository.url(id) }.forEach { cache.remove(it) }
            }
            voiceMedia.invalidate(id)
        },
        initiallyForeground = false,
    )
    val notifier = MessageNotifier(context)
    val groupRepository = GroupRepository(apiClient, chatRepository)
    /**
     * The socket's send and reconnect are passed to this repository directly. onMediaExpired only
     * has a file path to work with, so it clears the whole image memory cache.
     */
    val secretChatRepository = SecretChatRepository(
        context = context.applicationContext,
        api = apiClient,
        sendFrame = chatSocket::send,
        reconnect = chatSocket::reconnect,
        changed = chatRepository::secretChanged,
        incoming = chatRepository::publishSecret,
        removed = notifier::cancel,
        mediaRemoved = { path ->
            imageLoader.memoryCache?.clear()
            voiceMedia.invalidateLocal(path)
        },
    )

    init {
        // This is set here because SecretChatRepository is built with chatRepository's methods, so
        // chatRepository cannot receive it in its own constructor.
        chatRepository.secrets = secretChatRepository
    }

    val backgroundReceiving = BackgroundReceiving(
        context = context,
        settings = BackgroundSettings(
            PreferenceDataStoreFactory.create(
                produceFile = { context.preferencesDataStoreFile("background") },
            ),
        ),
        auth = authRepository,
        chat = chatRepository,
        notifier = notifier,
        scope = applicationScope,
    )

    /**
     * Call this once. Each call adds another lifecycle observer and another login collector.
     */
    fun start() {
        backgroundReceiving.start()

        applicationScope.launch { updates.check() }

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    // The process has come to the foreground, so chat and background receiving
                    // switch to foreground mode, and updates are checked again.
                    Lifecycle.Event.ON_START -> {
                        chatRepository.setForeground(true)
                        backgroundReceiving.setAppForeground(true)
                        applicationScope.launch { updates.check() }
                    }
                    Lifecycle.Event.ON_STOP -> {
                        chatRepository.setForeground(false)
                        backgroundReceiving.setAppForeground(false)
                    }
                    else -> Unit
                }
            },
        )

        // collectLatest cancels the running block whenever login state changes, and the finally
        // block cleans up after every exit.
        applicationScope.launch {
            authRepository.isLoggedIn().collectLatest { loggedIn ->
                try {
                    // A false emission still runs the finally block, so logging out wipes the
                    // session caches.
                    if (!loggedIn) return@collectLatest
                    voiceMedia.startSession()
                    // A stored token is required whenever isLoggedIn emits true. If there is none,
                    // this throws and the cleanup still runs.
                    val token = checkNotNull(tokenStore.current())
                    val accessToken = token.accessToken
                    // The user id is the `sub` claim of the access token's JWT payload.
                    val jwtPayload = Base64.getUrlDecoder().decode(accessToken.split('.')[1])
                    val claims = appJson.parseToJsonElement(String(jwtPayload)).jsonObject
                    // A sub of "42" becomes 42L. A non-numeric sub throws NumberFormatException.
                    val self = checkNotNull(claims["sub"]).jsonPrimitive.content.toLong()
                    stickerRepository.startSession(self)

                    // Children of this scope are cancelled when `collectLatest` tears the block down.
                    coroutineScope {
                        launch {
                            try {
                                // The sticker refresh runs alongside the session, so it never
                                // delays chat startup.
                                stickerRepository.refresh()
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that logout or a new emission can
                                // still tear down this coroutine.
                                throw e
                            } catch (e: Exception) {
                                // Refresh failures are ignored.
                            }
                        }

                        // UNDISPATCHED starts the secret session right away on this thread, before
                        // the wait on ready below begins.
                        launch(start = CoroutineStart.UNDISPATCHED) { secretChatRepository.runSession(self) }

                        // This suspends until ready emits true, so the chat session never starts
                        // before the secret session is ready.
                        secretChatRepository.ready.first { it }

                        chatRepository.runSession(self)
                    }
                } finally {
                    // The finally block runs on logout, on re-login and on failure, so no previous
                    // user's images or voice data survive into the next session.
                    imageLoader.memoryCache?.clear()
                    voiceMedia.clearSession()
                    // Uncancellable, so the cleanup completes even though the block was cancelled.
                    withContext(NonCancellable + Dispatchers.IO) {
                        // This deletes cacheDir/media together with the image disk cache and the
                        // sticker session, all on the IO dispatcher.
                        mediaDirectory.deleteRecursively()
                        imageLoader.diskCache?.clear()
                        stickerRepository.clearSession()
                    }
                }
            }
        }
    }
}
