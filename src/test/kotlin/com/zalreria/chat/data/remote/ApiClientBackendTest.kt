/*
 * Drives ApiClient and ChatSocket over real OkHttp against a ChatBackend. Each user gets an
 * ApiClient whose TokenStore file is named after them, so two users in one test keep separate
 * token pairs. connect runs the socket loop in the IO scope and pushes every server frame into an
 * unbounded channel, which next() filters by frame type. tearDown cancels that scope before it
 * closes the backend, so the socket loops are cancelled before the server goes away.
 */
package com.zalreria.chat.data.remote

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.dto.AckFrame
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.SendFrame
import com.zalreria.chat.data.remote.dto.ServerFrame
import com.zalreria.chat.stub.ChatBackend
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's ApiClient and ChatSocket against the backend replacement on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // no app start: just the client
class ApiClientBackendTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * The backend is started in a field initializer, and JUnit makes a new instance for each test,
     * so each test gets its own backend; that is why several tests can each register "ann".
     */
    private val backend = ChatBackend().start()
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
        backend.close()
    }

    /**
     * Each name maps to its own preferences file, so every client starts with no tokens and keeps
     * its own pair.
     */
    private fun client(name: String) =
        ApiClient(backend.baseUrl, OkHttp.create(), TokenStore(PreferenceDataStoreFactory.create { File(folder.root, "$name.preferences_pb") }))

    /** Registers [name] and stores the pair, as AuthRepository does. */
    private suspend fun signedIn(name: String) = client(name).also { it.tokenStore.save(it.register(name, "secret1").toTokens()) }

    /** Opens [api]'s socket; the frames it receives arrive in the returned channel. */
    private suspend fun connect(api: ApiClient): Pair<ChatSocket, Channel<ServerFrame>> {
        // With unlimited capacity, onFrame's send never suspends the socket loop, whatever the
        // test is waiting on.
        val frames = Channel<ServerFrame>(Channel.UNLIMITED)
        val socket = ChatSocket({ background -> api.openSocket(background) })
        scope.launch {
            socket.run(object : ChatSocket.Listener {
                override suspend fun onSessionEnded() = false
                override suspend fun onFrame(frame: ServerFrame) { frames.send(frame) }
                override suspend fun onConnected() {}
                override suspend fun onDisconnected() {}
            })
        }
        // The caller sends nothing until the state flow has reached CONNECTED, and the wait fails
        // after ten seconds.
        withTimeout(10_000) { socket.state.first { it == ConnectionState.CONNECTED } }
        return socket to frames
    }

    /** The next frame of type [T], skipping others (presence, …). */
    private suspend inline fun <reified T : ServerFrame> Channel<ServerFrame>.next(): T =
        withTimeout(15_000) { var f = receive(); while (f !is T) f = receive(); f }

    /**
     * The pair returned by register is thrown away here and login's pair is stored, so me() can
     * only succeed with the tokens from login.
     */
    @Test
    fun registersAndLogsIn() = runBlocking {
        val api = client("ann")
        api.register("ann", "secret1")
        api.tokenStore.save(api.login("ann", "secret1").toTokens())
        assertEquals("ann", api.me().username)
    }

    @Test
    fun wrongPasswordGivesInvalidCredentials() = runBlocking {
        val api = client("ann")
        api.register("ann", "secret1")
        // runCatching catches the failure; if login succeeds the result is null, and that null or
        // any other exception type makes the cast throw, which fails the test.
        val e = runCatching { api.login("ann", "wrong-one") }.exceptionOrNull() as ApiException
        assertEquals(401, e.status)
        assertEquals("invalid_credentials", e.code)
    }

    @Test
    fun refusedAccessTokenIsRefreshedAndTheCallGoesThrough() = runBlocking {
        backend.accessTtlMillis = 0 // the pair from register carries an expired access token
        val api = signedIn("ann")
        val stale = api.tokenStore.current()!!
        // With the TTL raised again, the refreshed access token stays valid. me() is first refused
        // with the stale token, then refreshes and retries.
        backend.accessTtlMillis = 60_000
        assertEquals("ann", api.me().username)
        // A different refresh token shows that the refresh happened and that the new pair was
        // written to the store.
        assertNotEquals(stale.refreshToken, api.tokenStore.current()!!.refreshToken)
    }

    @Test
    fun sendIsAckedAndReachesThePeer() = runBlocking {
        val ann = signedIn("ann")
        val bob = signedIn("bob")
        val conversation = ann.openConversation(bob.me().id)
        val (annSocket, annFrames) = connect(ann)
        val (_, bobFrames) = connect(bob)
        // The client sees a socket open before the server has taken it: wait until each shows online to the other.
        withTimeout(10_000) {
            // Polls every 20 ms. single() also asserts that each user has exactly one
            // conversation, the one ann opened.
            while (!ann.conversations().single().peerOnline || !bob.conversations().single().peerOnline) delay(20)
        }

        // send returns true once the frame is handed over. The ack comes back on ann's channel and
        // the MessageFrame on bob's, and next() skips any other frames.
        assertTrue(annSocket.send(SendFrame("m-1", conversation.id, kind = "text", text = "hi")))
        val ack = annFrames.next<AckFrame>()
        val message = bobFrames.next<MessageFrame>()
        assertEquals("m-1", ack.clientId)
        // Bob's frame must equal ann's send, with ann as sender and the sentAt from ann's ack, so
        // the ack and the delivery carry the same timestamp.
        assertEquals(MessageFrame("m-1", conversation.id, ann.me().id, ack.sentAt, kind = "text", text = "hi"), message)
    }

    @Test
    fun resendOfTheSameClientIdMakesNoSecondMessage() = runBlocking {
        val ann = signedIn("ann")
        val bob = signedIn("bob")
        val conversation = ann.openConversation(bob.me().id)
        val (socket, frames) = connect(ann)
        val frame = SendFrame("m-1", conversation.id, kind = "text", text = "hi")

        socket.send(frame)
        val first = frames.next<AckFrame>()
        // The second send reuses clientId m-1. The server must answer with an ack equal to the
        // first one, same sentAt included.
        socket.send(frame)
        assertEquals(first, frames.next<AckFrame>())
        // Bob reads the history over REST, not over a socket, so this checks what the server
        // stored: one message, not two.
        assertEquals(listOf("m-1"), bob.messages(conversation.id).map { it.clientId })
    }
}
