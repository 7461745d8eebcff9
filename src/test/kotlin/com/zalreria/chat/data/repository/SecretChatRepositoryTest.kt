/*
 * Registers two users on a ChatBackend and gives each a SecretChatRepository. Outgoing SendFrames
 * are collected in one channel and decrypted messages in another, and both sessions run on IO. The
 * test relays each frame by hand with deliver, which fixes the order of every step of the key
 * exchange. At the end, cancelling the session jobs must turn ready back to false.
 */
package com.zalreria.chat.data.repository

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.SendFrame
import com.zalreria.chat.data.remote.toTokens
import com.zalreria.chat.stub.AndroidKeyStoreStandIn
import com.zalreria.chat.stub.ChatBackend
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Two users' secret sessions against the backend replacement. The chat socket is left out: the
 * test calls what its listener calls (onConnected, onFrame) and carries each SendFrame over as the
 * MessageFrame the server pushes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretChatRepositoryTest {
    @get:Rule val folder = TemporaryFolder()
    private val backend = ChatBackend().start()

    @Before fun keyStore() = AndroidKeyStoreStandIn.install()

    @After fun stop() = backend.close()

    /**
     * One user's side: the server id, the repository, and the channels that collect what it sends
     * and what it decrypts.
     */
    private class Side(val id: Long, val repo: SecretChatRepository, val sent: Channel<SendFrame>, val received: Channel<Message>)

    private suspend fun login(name: String): Side {
        val tokens = TokenStore(PreferenceDataStoreFactory.create { File(folder.root, "$name.preferences_pb") })
        val api = ApiClient(backend.baseUrl, OkHttp.create(), tokens)
        tokens.save(api.register(name, "secret123").toTokens())
        val sent = Channel<SendFrame>(Channel.UNLIMITED)
        val received = Channel<Message>(Channel.UNLIMITED)
        // sendFrame keeps only SendFrames and reports success for every frame. reconnect and
        // changed do nothing, and incoming puts each message into received.
        val repo = SecretChatRepository(
            ApplicationProvider.getApplicationContext(), api,
            sendFrame = { frame -> (frame as? SendFrame)?.let(sent::trySend); true },
            reconnect = {}, changed = {}, incoming = { received.send(it) },
        )
        return Side(api.me().id, repo, sent, received)
    }

    /** Hands [from]'s next SendFrame to [to] as the server's MessageFrame. */
    private suspend fun deliver(from: Side, to: Side) {
        // Takes the oldest frame first, so frames are relayed in the order the repository sent
        // them.
        val f = from.sent.receive()
        // The server time is the current clock. Only the envelope fields are copied, so the
        // receiver has to decrypt the ciphertext to get any content.
        val frame = MessageFrame(f.clientId, f.conversationId, from.id, System.currentTimeMillis(),
            recipientId = f.recipientId, envelopeType = f.envelopeType, ciphertext = f.ciphertext)
        // onFrame must claim the frame by returning true.
        assertTrue(to.repo.onFrame(frame))
    }

    @Test
    fun publishedKeysCarryMessagesBothWaysAndSessionEndResetsReady() = runBlocking {
        val alice = login("alice")
        val bob = login("bob")
        // Each runSession runs until it is cancelled. ready turns true once it is set up, and the
        // next two lines wait for that.
        val sessions = listOf(alice, bob).map { side -> launch(Dispatchers.IO) { side.repo.runSession(side.id) } }
        alice.repo.ready.first { it }
        bob.repo.ready.first { it }

        alice.repo.onConnected() // publishes alice's keys, as on every socket connect
        val conversation = bob.repo.open(alice.id) // fetches them, sets up the session, sends "start"
        bob.repo.send(conversation.id, "text", "hi")
        // Bob has sent two frames, the start frame from open and then the text, so alice's first
        // decrypted message is "hi".
        repeat(2) { deliver(bob, alice) }
        val message = alice.received.receive()
        assertEquals("hi", message.text)
        assertEquals(bob.id, message.senderId)

        alice.repo.send(conversation.id, "text", "ok") // on the session alice's receipt set up
        deliver(alice, bob)
        assertEquals("ok", bob.received.receive().text)
        // Each side computes the code from its own end, and both must arrive at the same value.
        assertEquals(alice.repo.safetyCode(bob.id), bob.repo.safetyCode(alice.id))

        // cancelAndJoin waits until runSession's cleanup has finished before ready is read.
        sessions.forEach { it.cancelAndJoin() }
        assertFalse(alice.repo.ready.value)
    }
}
