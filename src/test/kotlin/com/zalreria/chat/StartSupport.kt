/*
 * What the tests of the program's start share: one backend replacement for the test JVM, the rule
 * that starts the program's startup provider before MainActivity, the login form's steps, a
 * second user driven through the app's own ApiClient, and PNG capture of the window.
 */
package com.zalreria.chat

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.SendFrame
import com.zalreria.chat.data.remote.dto.appJson
import com.zalreria.chat.data.repository.AuthRepository
import com.zalreria.chat.stub.AndroidKeyStoreStandIn
import com.zalreria.chat.stub.ChatBackend
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The backend replacement, started once on a free loopback port, unless chat.baseUrl already
 * names a running one. Touch [baseUrl] before the Application is created: AppContainer reads
 * chat.baseUrl when ChatApp starts.
 */
object TestBackend {
    val backend: ChatBackend? by lazy {
        if (System.getProperty("chat.baseUrl") != null) null
        else ChatBackend().start().also { System.setProperty("chat.baseUrl", it.baseUrl) }
    }

    val baseUrl: String get() = backend?.baseUrl ?: System.getProperty("chat.baseUrl")
}

/**
 * MainActivity under a compose rule, with the startup provider run first (build.md "Manifest needs")
 * and the keystore stand-in of this test's sandbox (a test in another graphics mode has its own).
 * Each test is a new process to the app: its Application goes through startup again, and
 * ProcessLifecycleOwner, a singleton of the sandbox, first reports the stop that the previous
 * test's activity scheduled (lost with that test's looper), so this one starts from a stopped process.
 */
fun startRules(compose: ComposeTestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            val process = ProcessLifecycleOwner.get()
            if (process.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                for (step in listOf("dispatchPauseIfNeeded", "dispatchStopIfNeeded")) {
                    process.javaClass.getMethod("$step\$lifecycle_process_release").invoke(process)
                }
            }
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zalreria.chat.androidx-startup")
        }
    }
}).around(compose)

fun mainActivityRule() = createAndroidComposeRule<MainActivity>()

/** A user name the shared backend has not seen yet. */
fun freshName(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(8)

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Fills the login form and presses [button] (登录 or 注册). */
fun ComposeTestRule.submitLogin(username: String, password: String, button: String) {
    waitForText("用户名")
    onNodeWithText("用户名").performTextInput(username)
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText(button).performClick()
}

/** Leaves the notification guide that the first login opens ("暂不设置"), back to the list. */
fun ComposeTestRule.skipGuide() {
    waitForText("暂不设置")
    onNodeWithText("暂不设置").performClick()
}

/** Another account, driven through the app's own ApiClient as a second device would. */
class SecondUser(username: String, password: String = "secret123") {
    private val tokenStore = TokenStore(PreferenceDataStoreFactory.create {
        File(Files.createTempDirectory("second-user").toFile(), "auth.preferences_pb")
    })
    private val api = ApiClient(TestBackend.baseUrl, OkHttp.create(), tokenStore)

    init {
        runBlocking { AuthRepository(api, tokenStore).register(username, password) }
    }

    /** Opens the one-to-one conversation with [peerUsername] and sends [text] over the socket. */
    fun sendTo(peerUsername: String, text: String) = runBlocking {
        val peer = api.searchUsers(peerUsername).first { it.username == peerUsername }
        val conversation = api.openConversation(peer.id)
        val socket = api.openSocket()
        val frame: ClientFrame = SendFrame(UUID.randomUUID().toString(), conversation.id, kind = "text", text = text)
        socket.send(Frame.Text(appJson.encodeToString(ClientFrame.serializer(), frame)))
        // The ack tells the message is stored and relayed.
        socket.incoming.receive()
        socket.close()
    }

    /** The messages of the one-to-one conversation with [peerUsername], as this user fetches them. */
    fun messagesWith(peerUsername: String) = runBlocking {
        val peer = api.searchUsers(peerUsername).first { it.username == peerUsername }
        api.messages(api.openConversation(peer.id).id)
    }

    fun textsWith(peerUsername: String): List<String?> = messagesWith(peerUsername).map { it.text }

    /** Opens a secret conversation with [peerUsername], whose keys the app has published; its id. */
    fun openSecretWith(peerUsername: String): Long = runBlocking {
        api.openSecretConversation(api.searchUsers(peerUsername).first { it.username == peerUsername }.id).id
    }

    /** The conversation [id] as this user's list has it, or null when it is off the list. */
    fun listed(id: Long) = runBlocking { api.conversations().firstOrNull { it.id == id } }

    /** Deletes (ends) the secret conversation [id]. */
    fun deleteSecret(id: Long) = runBlocking { api.endSecretConversation(id) }

    /** Creates the group [title] with this user as owner and the users named [memberNames]. */
    fun createGroup(title: String, vararg memberNames: String) = runBlocking {
        api.createGroup(title, memberNames.map { name -> api.searchUsers(name).first { it.username == name }.id })
    }

    /** The avatar version of the group called [title], null while it has none. */
    fun groupAvatarVersion(title: String): String? = runBlocking {
        api.conversations().first { it.group?.title == title }.group?.avatarVersion
    }

    /** The texts of the group called [title], as this user fetches them. */
    fun groupTexts(title: String): List<String?> = runBlocking {
        api.messages(api.conversations().first { it.group?.title == title }.id).map { it.text }
    }
}

/** Saves what the window shows as target/screenshots/<name>.png (needs @GraphicsMode(NATIVE)). */
fun ComposeTestRule.shot(window: android.view.Window, name: String): File {
    waitForIdle()
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    var result = -1
    runOnUiThread { PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper())) }
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
