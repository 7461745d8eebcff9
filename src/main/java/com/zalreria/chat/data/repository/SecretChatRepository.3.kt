/*
 * Publishes this device's Signal identity and pre-keys to the server and keeps local conversation
 * records in step with the server list. publishKeys runs under publishLock: inside a transaction
 * it rotates the signed and Kyber pre-keys when needed and builds the upload request, then sends
 * it and calls replenish. replenish runs under preKeyLock and tops up one-time pre-keys when the
 * server count runs low. Because publishKeys calls replenish while holding publishLock, the locks
 * are always taken in that order. The conversation methods do nothing local while account is null.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.SignalProtocol
import com.zalreria.chat.crypto.b64
import com.zalreria.chat.data.local.SignalMetadata
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.dto.AddPreKeysRequest
import com.zalreria.chat.data.remote.dto.PreKeyDto
import com.zalreria.chat.data.remote.dto.PutKeysRequest
import com.zalreria.chat.data.remote.dto.SignedPreKeyDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import java.security.SecureRandom

class SecretChatRepository(
    private val api: ApiClient,
    private val now: () -> Long
) {
    /**
     * Null means no account is loaded; conversationIds then returns an empty set and sync returns
     * the server list unchanged.
     */
    private val account = MutableStateFlow<Account?>(null)
    private val lock = Mutex()
    private val publishLock = Mutex()
    private val preKeyLock = Mutex()
    /**
     * Every pre-key id comes from this generator through nextKeyId.
     */
    private val random = SecureRandom()

    private suspend fun publishKeys() {
        publishLock.withLock {
            val request = transaction { a ->
                val signedId = a.dao.metadata("signed-id")?.toInt()
                val current: SignedPreKeyRecord? = signedId?.let { a.store.loadSignedPreKey(it) }
                // Rotate the signed and Kyber pre-keys when missing or at least 30 days old
                if (current == null || now() - current.timestamp >= 2592000000L) {
                    // Redraw until the store has no key under this id, so a new signed pre-key
                    // never overwrites an existing record; the Kyber id at 42 is drawn the same
                    // way.
                    var signedKeyId: Int
                    do {
                        signedKeyId = nextKeyId()
                    } while (a.store.containsSignedPreKey(signedKeyId))
                    var kyberKeyId: Int
                    do {
                        kyberKeyId = nextKeyId()
                    } while (a.store.containsKyberPreKey(kyberKeyId))
                    a.store.storeSignedPreKey(
                        signedKeyId,
                        SignalProtocol.signed(a.store.identityKeyPair, signedKeyId, now())
                    )
                    a.store.storeKyberPreKey(
                        kyberKeyId,
                        SignalProtocol.kyber(a.store.identityKeyPair, kyberKeyId, now())
                    )
                    a.dao.put(SignalMetadata("signed-id", signedKeyId.toString()))
                    a.dao.put(SignalMetadata("kyber-id", kyberKeyId.toString()))
                }
                // Ids are read back from metadata, so freshly rotated keys and still-valid ones
                // follow one path; checkNotNull throws if either id was never recorded.
                val signed = a.store.loadSignedPreKey(checkNotNull(a.dao.metadata("signed-id")).toInt())
                val kyber = a.store.loadKyberPreKey(checkNotNull(a.dao.metadata("kyber-id")).toInt())
                PutKeysRequest(
                    a.store.localRegistrationId.toLong(),
                    a.store.identityKeyPair.publicKey.serialize().b64(),
                    SignedPreKeyDto(
                        signed.id.toLong(),
                        signed.keyPair.publicKey.serialize().b64(),
                        signed.signature.b64()
                    ),
                    SignedPreKeyDto(
                        kyber.id.toLong(),
                        kyber.keyPair.publicKey.serialize().b64(),
                        kyber.signature.b64()
                    )
                )
            }
            // The upload runs after the transaction returns, with the new keys already stored, so
            // the network call is outside the transaction.
            api.putKeys(request)
            replenish()
        }
    }

    /**
     * nextInt(Int.MAX_VALUE - 1) yields 0 to Int.MAX_VALUE - 2; adding 1 shifts this to 1 through
     * Int.MAX_VALUE - 1, so zero is never returned.
     */
    private fun nextKeyId(): Int {
        val id = random.nextInt(Int.MAX_VALUE - 1)
        return id + 1
    }

    /**
     * This method asks the server for its one-time pre-key count and, when that count is under 10,
     * generates, stores and uploads enough keys to bring it to 100.
     */
    internal suspend fun replenish() {
        preKeyLock.withLock {
            val current = api.preKeyCount()
            if (current >= 10L) return
            // Top the one-time pre-keys back up to 100
            val need = 100L - current
            val pre = transaction { a ->
                val keys = buildList {
                    repeat(need.toInt()) {
                        var id: Int
                        do {
                            id = nextKeyId()
                        } while (a.store.containsPreKey(id))
                        // Each private record is saved locally before any upload, so every public
                        // key sent to the server has a matching private key here.
                        val record = PreKeyRecord(id, ECKeyPair.generate())
                        a.store.storePreKey(id, record)
                        add(PreKeyDto(id, record.keyPair.publicKey.serialize().b64()))
                    }
                }
                keys
            }
            api.addPreKeys(AddPreKeysRequest(pre))
        }
    }

    suspend fun conversationIds(): Set<Long> {
        if (account.value == null) return emptySet()
        return transaction { it.dao.conversations().map { row -> row.id }.toSet() }
    }

    /**
     * Local ids are read before the server fetch and passed to sync as missing candidates.
     */
    suspend fun refreshConversations(): List<Conversation> {
        val missing = conversationIds()
        val server = api.conversations().map { it.toModel() }
        return sync(server, missing)
    }

    /**
     * With no account, the server list passes through untouched; otherwise the server list and
     * candidate ids are reconciled within a single transaction.
     */
    suspend fun sync(
        server: List<Conversation>,
        missingCandidates: Set<Long> = emptySet()
    ): List<Conversation> {
        if (account.value == null) return server
        return transaction { a -> syncInTransaction(server, missingCandidates, a) }
    }
}
