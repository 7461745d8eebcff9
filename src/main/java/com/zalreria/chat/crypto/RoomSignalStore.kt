/*
 * Backs libsignal's protocol store with SQLite tables that each hold an id and a record column,
 * sealing every record through SecretStorage on write and opening it on read. Identities,
 * one-time, signed and Kyber prekeys, and sessions all pass through the same private read, write,
 * remove and all helpers. initialize must run before getIdentityKeyPair or getLocalRegistrationId,
 * because it creates the local identity under id "self" and the registration id. Identities are
 * keyed by address name alone, while sessions are keyed by the full address string. Kyber base-key
 * reuse is tracked in its own table, whose ids are stored unsealed.
 */
package com.zalreria.chat.crypto

import com.zalreria.chat.data.local.SecretDatabase
import java.security.MessageDigest
import java.util.UUID
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

class RoomSignalStore(
    private val db: SecretDatabase,
    private val storage: SecretStorage,
) : SignalProtocolStore {
    /**
     * Fetches the writable database handle on every access instead of caching it.
     */
    private val sql get() = db.openHelper.writableDatabase
    /**
     * Returns null when no row matches; the "table:id" label given to open is the same string
     * write passes to seal, so the two must stay in step.
     */
    private fun read(table: String, id: String): ByteArray? =
        sql.query("SELECT record FROM $table WHERE id=?", arrayOf(id)).use { cursor ->
            if (cursor.moveToFirst()) storage.open(cursor.getBlob(0), "$table:$id") else null
        }
    /**
     * INSERT OR REPLACE overwrites any row that already has this id.
     */
    private fun write(table: String, id: String, bytes: ByteArray) {
        sql.execSQL("INSERT OR REPLACE INTO $table(id,record) VALUES (?,?)", arrayOf(id, storage.seal(bytes, "$table:$id")))
    }
    /**
     * Deleting an id that has no row changes nothing.
     */
    private fun remove(table: String, id: String) { sql.execSQL("DELETE FROM $table WHERE id=?", arrayOf(id)) }
    /**
     * Opens each row with its own "table:id" label; without ORDER BY, the order of the list is not
     * fixed.
     */
    private fun all(table: String): List<Pair<String, ByteArray>> = sql.query("SELECT id,record FROM $table").use { c ->
        buildList { while (c.moveToNext()) add(c.getString(0) to storage.open(c.getBlob(1), "$table:${c.getString(0)}")) }
    }

    /**
     * Runs only while no "self" identity exists, so calling it again has no effect; the
     * registration id is stored as a decimal string.
     */
    fun initialize() {
        if (read(IDENTITY, "self") == null) {
            write(IDENTITY, "self", IdentityKeyPair.generate().serialize())
            sql.execSQL("INSERT INTO signal_metadata(id,value) VALUES ('registration', ?)", arrayOf(KeyHelper.generateRegistrationId(false).toString()))
        }
    }

    /**
     * Throws IllegalStateException if initialize has not yet stored the "self" identity.
     */
    override fun getIdentityKeyPair(): IdentityKeyPair = IdentityKeyPair(checkNotNull(read(IDENTITY, "self")))
    /**
     * Reads the registration id through the DAO as text and parses it back to an Int.
     */
    override fun getLocalRegistrationId(): Int = checkNotNull(db.secretDao().metadata("registration")).toInt()
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? = read(IDENTITY, address.name)?.let(::IdentityKey)
    /**
     * Always overwrites the stored key; reports REPLACED_EXISTING only when a different key was
     * already stored, and NEW_OR_UNCHANGED on the first save or the same key.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange {
        val previous = getIdentity(address)
        write(IDENTITY, address.name, identityKey.serialize())
        return if (previous != null && previous != identityKey) IdentityKeyStore.IdentityChange.REPLACED_EXISTING else IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
    }
    /**
     * Trusts an address on first use when nothing is stored, otherwise only when the key equals
     * the stored one; direction is not consulted.
     */
    override fun isTrustedIdentity(address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction): Boolean = getIdentity(address)?.let { it == identityKey } ?: true
    /**
     * Prekey ids are stored as decimal strings, and a missing id raises the InvalidKeyIdException
     * that libsignal expects.
     */
    override fun loadPreKey(id: Int): PreKeyRecord = PreKeyRecord(read(PREKEY, id.toString()) ?: throw InvalidKeyIdException("Missing prekey"))
    override fun storePreKey(id: Int, record: PreKeyRecord) = write(PREKEY, id.toString(), record.serialize())
    override fun containsPreKey(id: Int): Boolean = read(PREKEY, id.toString()) != null
    override fun removePreKey(id: Int) = remove(PREKEY, id.toString())
    override fun loadSignedPreKey(id: Int): SignedPreKeyRecord = SignedPreKeyRecord(read(SIGNED, id.toString()) ?: throw InvalidKeyIdException("Missing signed prekey"))
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> = all(SIGNED).map { SignedPreKeyRecord(it.second) }
    override fun storeSignedPreKey(id: Int, record: SignedPreKeyRecord) = write(SIGNED, id.toString(), record.serialize())
    override fun containsSignedPreKey(id: Int): Boolean = read(SIGNED, id.toString()) != null
    override fun removeSignedPreKey(id: Int) = remove(SIGNED, id.toString())
    override fun loadKyberPreKey(id: Int): KyberPreKeyRecord = KyberPreKeyRecord(read(KYBER, id.toString()) ?: throw InvalidKeyIdException("Missing Kyber prekey"))
    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> = all(KYBER).map { KyberPreKeyRecord(it.second) }
    override fun storeKyberPreKey(id: Int, record: KyberPreKeyRecord) = write(KYBER, id.toString(), record.serialize())
    override fun containsKyberPreKey(id: Int): Boolean = read(KYBER, id.toString()) != null

    // Rejects a base key that was already used with the same Kyber and signed prekey pair.
    override fun markKyberPreKeyUsed(id: Int, signedId: Int, baseKey: ECPublicKey) {
        // Hashing gives the serialized base key a fixed-length form to use inside the row id.
        val digest = MessageDigest.getInstance("SHA-256").digest(baseKey.serialize())
        // For Kyber id 7 and signed id 3 the key becomes "7:3:" followed by b64 of the digest, so
        // the same base key used with another pair still counts as new.
        val key = "$id:$signedId:${b64(digest)}"
        val exists = sql.query("SELECT 1 FROM signal_kyber_used WHERE id=?", arrayOf(key)).use { it.moveToFirst() }
        // Throwing before the insert leaves the first use recorded and stops the reused key.
        if (exists) throw ReusedBaseKeyException()
        sql.execSQL("INSERT INTO signal_kyber_used(id) VALUES (?)", arrayOf(key))
    }

    /**
     * Returns a fresh, empty SessionRecord when none is stored, instead of failing.
     */
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        read(SESSION, address.toString())?.let(::SessionRecord) ?: SessionRecord()
    /**
     * Results follow the order of addresses, and the first missing session aborts the call with
     * NoSessionException.
     */
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> = addresses.map {
        SessionRecord(read(SESSION, it.toString()) ?: throw NoSessionException("Missing session"))
    }
    /**
     * Reports no other device sessions for any name.
     */
    override fun getSubDeviceSessions(name: String): List<Int> = emptyList()
    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) = write(SESSION, address.toString(), record.serialize())
    override fun containsSession(address: SignalProtocolAddress): Boolean = read(SESSION, address.toString()) != null
    override fun deleteSession(address: SignalProtocolAddress) = remove(SESSION, address.toString())
    /**
     * Removes only the session stored for device 1 under this name; sessions under other device
     * ids remain.
     */
    override fun deleteAllSessions(name: String) = deleteSession(SignalProtocolAddress(name, 1))

    /**
     * Always throws, so any sender-key storage attempt fails, while loadSenderKey below always
     * returns null.
     */
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord): Nothing =
        error("Group chats are not supported")
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? = null

    /**
     * These names are placed straight into the SQL strings by the helpers, so they must stay valid
     * table identifiers.
     */
    companion object {
        private const val IDENTITY = "signal_identity"
        private const val PREKEY = "signal_prekeys"
        private const val SIGNED = "signal_signed_prekeys"
        private const val SESSION = "signal_sessions"
        private const val KYBER = "signal_kyber_prekeys"
    }
}
