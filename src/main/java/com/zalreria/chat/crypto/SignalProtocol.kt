/*
 * The Signal protocol steps the secret chats take, over libsignal-client: signed and Kyber
 * pre-keys signed with the identity key, a session built from a peer's fetched key bundle, one
 * message encrypted into or decrypted from an Envelope, and the safety number. Every user is one
 * device (1) under the address of their user id. The own id is taken for the callers' sake;
 * libsignal's two-argument SessionBuilder and SessionCipher do not need it.
 */
package com.zalreria.chat.crypto

import com.zalreria.chat.data.remote.dto.PreKeyBundleDto
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

object SignalProtocol {
    /** Envelope type of a message that still carries the session setup. */
    private const val PREKEY = "prekey"

    /** Envelope type of a message on an established session. */
    private const val MESSAGE = "message"

    private const val DEVICE = 1
    private const val FINGERPRINT_ITERATIONS = 5200
    private const val FINGERPRINT_VERSION = 1

    fun address(peer: Long) = SignalProtocolAddress(peer.toString(), DEVICE)

    /** A new signed pre-key: its public key is signed with the identity's private key. */
    fun signed(identity: IdentityKeyPair, id: Int, timestamp: Long): SignedPreKeyRecord {
        val pair = ECKeyPair.generate()
        return SignedPreKeyRecord(id, timestamp, pair, identity.privateKey.calculateSignature(pair.publicKey.serialize()))
    }

    /** A new Kyber-1024 pre-key, signed like [signed]. */
    fun kyber(identity: IdentityKeyPair, id: Int, timestamp: Long): KyberPreKeyRecord {
        val pair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        return KyberPreKeyRecord(id, timestamp, pair, identity.privateKey.calculateSignature(pair.publicKey.serialize()))
    }

    /** The fetched bundle as libsignal's; without a one-time pre-key it carries NULL_PRE_KEY_ID. */
    fun bundle(dto: PreKeyBundleDto): PreKeyBundle = PreKeyBundle(
        dto.registrationId.toInt(),
        DEVICE,
        dto.preKey?.keyId?.toInt() ?: PreKeyBundle.NULL_PRE_KEY_ID,
        dto.preKey?.let { ECPublicKey(it.publicKey.unb64()) },
        dto.signedPreKey.keyId.toInt(),
        ECPublicKey(dto.signedPreKey.publicKey.unb64()),
        dto.signedPreKey.signature.unb64(),
        IdentityKey(dto.identityKey.unb64()),
        dto.kyberPreKey.keyId.toInt(),
        KEMPublicKey(dto.kyberPreKey.publicKey.unb64()),
        dto.kyberPreKey.signature.unb64(),
    )

    /** Starts a session with [peer] from its bundle; throws UntrustedIdentityException as libsignal does. */
    fun establish(store: SignalProtocolStore, self: Long, peer: Long, bundle: PreKeyBundle) {
        SessionBuilder(store, address(peer)).process(bundle)
    }

    fun encrypt(store: SignalProtocolStore, self: Long, peer: Long, plaintext: ByteArray): Envelope {
        val message = SessionCipher(store, address(peer)).encrypt(plaintext)
        val type = if (message.type == CiphertextMessage.PREKEY_TYPE) PREKEY else MESSAGE
        return Envelope(type, message.serialize().b64())
    }

    /** Opens [envelope] from [peer]; libsignal's exceptions (UntrustedIdentityException, …) pass unchanged. */
    fun decrypt(store: SignalProtocolStore, self: Long, peer: Long, envelope: Envelope): ByteArray {
        val cipher = SessionCipher(store, address(peer))
        val bytes = envelope.ciphertext.unb64()
        return if (envelope.type == PREKEY) cipher.decrypt(PreKeySignalMessage(bytes)) else cipher.decrypt(SignalMessage(bytes))
    }

    /** The 60-digit safety number of the two identities; both sides compute the same digits. */
    fun fingerprint(self: Long, mine: IdentityKey, peer: Long, theirs: IdentityKey): String =
        NumericFingerprintGenerator(FINGERPRINT_ITERATIONS)
            .createFor(FINGERPRINT_VERSION, self.toString().toByteArray(), mine, peer.toString().toByteArray(), theirs)
            .displayableFingerprint.displayText
}
