package com.zalreria.chat.crypto

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zalreria.chat.data.local.SecretDatabase
import com.zalreria.chat.data.remote.dto.PreKeyBundleDto
import com.zalreria.chat.data.remote.dto.PreKeyDto
import com.zalreria.chat.data.remote.dto.SignedPreKeyDto
import com.zalreria.chat.stub.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.state.PreKeyRecord

/** Two accounts' stores: a session built from one's key bundle carries messages both ways. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignalProtocolTest {
    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    private fun store(userId: Long) = RoomSignalStore(
        Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SecretDatabase::class.java)
            .allowMainThreadQueries().build(),
        SecretStorage.forAccount(userId),
    ).apply { initialize() }

    @Test
    fun messagesRoundTripOverSessionFromBundle() {
        val alice = store(1)
        val bob = store(2)
        val identity = bob.identityKeyPair
        val signed = SignalProtocol.signed(identity, 7, 0).also { bob.storeSignedPreKey(7, it) }
        val kyber = SignalProtocol.kyber(identity, 8, 0).also { bob.storeKyberPreKey(8, it) }
        val pre = PreKeyRecord(9, ECKeyPair.generate()).also { bob.storePreKey(9, it) }
        val bundle = PreKeyBundleDto(
            2, bob.localRegistrationId.toLong(), identity.publicKey.serialize().b64(),
            SignedPreKeyDto(7, signed.keyPair.publicKey.serialize().b64(), signed.signature.b64()),
            SignedPreKeyDto(8, kyber.keyPair.publicKey.serialize().b64(), kyber.signature.b64()),
            PreKeyDto(9, pre.keyPair.publicKey.serialize().b64()),
        )

        SignalProtocol.establish(alice, 1, 2, SignalProtocol.bundle(bundle))
        val first = SignalProtocol.encrypt(alice, 1, 2, "hello".toByteArray())
        assertEquals("prekey", first.type)
        assertEquals("hello", SignalProtocol.decrypt(bob, 2, 1, first).decodeToString())
        val reply = SignalProtocol.encrypt(bob, 2, 1, "hi".toByteArray())
        assertEquals("hi", SignalProtocol.decrypt(alice, 1, 2, reply).decodeToString())

        // Each side computes the safety number from its own key and the peer key it stored.
        val safety = SignalProtocol.fingerprint(1, alice.identityKeyPair.publicKey, 2, alice.getIdentity(SignalProtocol.address(2))!!)
        assertEquals(60, safety.length)
        assertEquals(safety, SignalProtocol.fingerprint(2, identity.publicKey, 1, bob.getIdentity(SignalProtocol.address(1))!!))
    }
}
