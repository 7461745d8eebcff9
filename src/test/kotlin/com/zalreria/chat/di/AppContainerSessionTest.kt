/*
 * Runs the real ChatApp container against one ChatBackend shared by the whole class. Its URL
 * reaches the app through the chat.baseUrl system property, set before Robolectric builds the app.
 * Each test registers a new user through the container, polls the container's state flows with
 * eventually, and logs out afterwards. Peers are plain ApiClients with a token file of their own.
 * The tests cover key publishing, an incoming message, a send the server rejects, cleanup on
 * logout and the update check.
 */
package com.zalreria.chat.di

import android.app.Activity
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.zalreria.chat.ChatApp
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.ConnectionState
import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.SendFrame
import com.zalreria.chat.data.remote.dto.appJson
import com.zalreria.chat.data.remote.toTokens
import com.zalreria.chat.data.repository.PreparedMedia
import com.zalreria.chat.stub.AndroidKeyStoreStandIn
import com.zalreria.chat.stub.ChatBackend
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The logged-in session as ChatApp's AppContainer runs it, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AppContainerSessionTest {
    companion object {
        private lateinit var backend: ChatBackend

        /** Runs before Robolectric creates ChatApp, so its container is built against the backend. */
        @BeforeClass @JvmStatic
        fun startBackend() {
            AndroidKeyStoreStandIn.install()
            backend = ChatBackend().start()
            // stopBackend clears this property again, so later test classes do not see this
            // backend's URL.
            System.setProperty("chat.baseUrl", backend.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            System.clearProperty("chat.baseUrl")
            backend.close()
        }
    }

    @get:Rule val folder = TemporaryFolder()

    /**
     * This is a getter, so each use reads the container of the application Robolectric created for
     * the current test.
     */
    private val container get() = ApplicationProvider.getApplicationContext<ChatApp>().container

    /** Robolectric starts no content providers; ProcessLifecycleOwner needs androidx.startup's to see the activity start. */
    @Before
    fun foreground() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zalreria.chat.androidx-startup")
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    /**
     * Logs out after every test, even one that already logged out, so the next test starts with no
     * session.
     */
    @After
    fun logout() = runBlocking { container.authRepository.logout() }

    /**
     * Polls every 50 ms until probe returns non-null and returns that value, failing after 20
     * seconds. Probes therefore return what the test asserts on, or null to keep waiting.
     */
    private suspend fun <T : Any> eventually(probe: suspend () -> T?): T =
        withTimeout(20_000) { var value = probe(); while (value == null) { delay(50); value = probe() }; value }

    /**
     * The nanosecond clock modulo 1,000,000,000 gives up to nine digits, for example u123456789,
     * so names from successive calls are very unlikely to repeat.
     */
    private fun username() = "u" + (System.nanoTime() % 1_000_000_000)

    /** Registers through the app and waits until its chat socket is connected; returns the user id. */
    private suspend fun login(): Long {
        // The socket connects after register returns, so the id is returned only once myId is set
        // and the connection state is CONNECTED.
        container.authRepository.register(username(), "secret123")
        return eventually {
            container.chatRepository.myId.value
                ?.takeIf { container.chatRepository.connectionState.value == ConnectionState.CONNECTED }
        }
    }

    /** A second user with an API client of their own. */
    private suspend fun peer(): ApiClient {
        // The folder is per test, so each test's peer starts without tokens.
        val tokens = TokenStore(PreferenceDataStoreFactory.create { File(folder.root, "peer.preferences_pb") })
        return ApiClient(backend.baseUrl, OkHttp.create(), tokens).also { tokens.save(it.register(username(), "secret123").toTokens()) }
    }

    @Test
    fun loginPublishesTheAccountsKeysAndConnectsTheSocket() = runBlocking {
        val me = login()
        val peer = peer()
        // keys(me) fails until the app has published the bundle, so failures are turned into null
        // and retried.
        val bundle = eventually { runCatching { peer.keys(me) }.getOrNull() }
        assertEquals(me, bundle.userId)
    }

    @Test
    fun aMessageFromASecondUserArrivesInIncoming() = runBlocking {
        val me = login()
        val peer = peer()
        val conversation = peer.openConversation(me)
        // UNDISPATCHED starts collecting incoming at once, before the peer sends, so a collector
        // is already waiting when the message arrives.
        val arrived = async(start = CoroutineStart.UNDISPATCHED) { container.chatRepository.incoming.first() }
        val socket = peer.openSocket()
        val frame = SendFrame(clientId = "c-1", conversationId = conversation.id, kind = "text", text = "hello")
        // The peer speaks the socket protocol directly: it sends the SendFrame as a text frame,
        // encoded with the app's Json as a ClientFrame.
        socket.send(Frame.Text(appJson.encodeToString(ClientFrame.serializer(), frame)))
        assertEquals("hello", withTimeout(20_000) { arrived.await() }.text)
        socket.close()
    }

    @Test
    fun aSendTheServerRejectsFailsWithItsCodeAndIsNotResent() = runBlocking {
        login()
        // No conversation with this id exists for the new user, so the server refuses the send
        // with not_a_member.
        container.chatRepository.sendText(conversationId = 999_999, text = "lost")
        // singleOrNull keeps the wait going unless exactly one outgoing entry exists, and takeIf
        // keeps it going until that entry has reached FAILED.
        val failed = eventually { container.chatRepository.outgoing.value.values.singleOrNull()?.takeIf { it.status == SendStatus.FAILED } }
        assertEquals("not_a_member", failed.errorCode)
        // The rejected send is marked so that it is not queued again on reconnect.
        assertEquals(false, failed.retryOnReconnect)
    }

    @Test
    fun logoutEndsTheSessionAndClearsTheCaches() = runBlocking {
        val me = login()
        // A voice note of this session: sent to a conversation a peer opened, then fetched into the voice cache.
        val clip = File(folder.root, "clip.m4a").apply { writeText("x") }
        // The peer opens a conversation with this user, so the upload goes to a conversation this
        // user belongs to.
        val voice = container.mediaRepository.upload(peer().openConversation(me).id, PreparedMedia(clip, MessageKind.VOICE, 1_000))
        // cached is the cache file that logout must delete.
        val cached = container.voiceMedia.file(voice, null)
        container.authRepository.logout()
        // Logout's cleanup does not finish at once, so all three conditions are polled together:
        // the secret session is not ready, the cache file is gone and the socket is disconnected.
        eventually {
            true.takeIf {
                !container.secretChatRepository.ready.value && !cached.exists() &&
                    container.chatRepository.connectionState.value == ConnectionState.DISCONNECTED
            }
        }
        // myId is read only after the wait, once the session has ended.
        assertEquals(null, container.chatRepository.myId.value)
    }

    @Test
    fun updatesFindAHigherVersionCode() = runBlocking {
        // The backend offers versionCode 9, and the check must report it as available.
        backend.versionJson = """{"versionCode":9,"versionName":"1.9","minVersionCode":1,
            "apkUrl":"${backend.baseUrl}/downloads/chat-9.apk","sizeBytes":1000,"sha256":"${"a".repeat(64)}",
            "publishedAt":"2025-01-01","notes":""}"""
        // manual = true makes check contact the server even though the app's start already made an
        // automatic check.
        container.updates.check(manual = true)
        assertEquals(9, container.updates.state.value.available?.versionCode)
    }
}
