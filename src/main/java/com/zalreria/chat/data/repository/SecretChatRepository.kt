/*
 * Runs one secret-chat session at a time and queues send, media, timer and delete work onto that
 * session. runSession opens the account on the IO dispatcher, publishes it in account, sets ready
 * and launches sessionLoop, then suspends until cancelled. Every enqueue call reads account, so it must
 * come after the account is published. Each action runs in the account's scope, and any exception
 * other than cancellation is reported as a SecretFailure.
 */
package com.zalreria.chat.data.repository

import android.content.Context
import androidx.room.Room
import com.zalreria.chat.crypto.Envelope
import com.zalreria.chat.crypto.RoomSignalStore
import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.crypto.SecretMedia
import com.zalreria.chat.crypto.SecretStorage
import com.zalreria.chat.crypto.SignalProtocol
import com.zalreria.chat.crypto.b64
import com.zalreria.chat.crypto.secretExpiry
import com.zalreria.chat.crypto.secretTtlLabel
import com.zalreria.chat.crypto.unb64
import com.zalreria.chat.crypto.validateSecretContent
import com.zalreria.chat.data.local.SecretConversationRow
import com.zalreria.chat.data.local.SecretDao
import com.zalreria.chat.data.local.SecretDatabase
import com.zalreria.chat.data.local.SecretDeletedRow
import com.zalreria.chat.data.local.SecretMessageRow
import com.zalreria.chat.data.local.SecretOutboxRow
import com.zalreria.chat.data.local.SecretSeenRow
import com.zalreria.chat.data.local.SignalMetadata
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.ApiException
import com.zalreria.chat.data.remote.dto.AckFrame
import com.zalreria.chat.data.remote.dto.AddPreKeysRequest
import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.ConversationEndedFrame
import com.zalreria.chat.data.remote.dto.DeliveredFrame
import com.zalreria.chat.data.remote.dto.ErrorFrame
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.PeerReadFrame
import com.zalreria.chat.data.remote.dto.PreKeyDto
import com.zalreria.chat.data.remote.dto.PutKeysRequest
import com.zalreria.chat.data.remote.dto.ReadFrame
import com.zalreria.chat.data.remote.dto.SendFrame
import com.zalreria.chat.data.remote.dto.ServerFrame
import com.zalreria.chat.data.remote.dto.SignedPreKeyDto
import com.zalreria.chat.data.remote.dto.UserDto
import com.zalreria.chat.data.remote.dto.appJson
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

class SecretChatRepository(
    private val context: Context,
    private val api: ApiClient,
    private val sendFrame: suspend (ClientFrame) -> Boolean,
    private val reconnect: () -> Unit,
    private val changed: suspend (Long) -> Unit,
    private val incoming: suspend (Message) -> Unit,
    private val removed: (Long) -> Unit = {},
    private val mediaRemoved: (String) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) {
    companion object {
        /**
         * Message kinds that count as user content: only these produce a Message on receipt and an
         * expiry once read.
         */
        val USER_KINDS: Set<String> = setOf("text", "image", "voice", "sticker")
    }

    /**
     * All local state belonging to one account.
     */
    class Account(
        val id: Long,
        val db: SecretDatabase,
        val seal: SecretStorage,
        val files: File,
        val scope: CoroutineScope,
    ) {
        val dao: SecretDao = db.secretDao()
        val store: RoomSignalStore = RoomSignalStore(db, seal)

        val garbage: MutableSet<String> = mutableSetOf()
    }

    /**
     * Null means no account is loaded; conversationIds then returns an empty set and sync returns
     * the server list unchanged.
     *
     * Holds the active Account, or null when none is set; transaction receives its Account value
     * from here. 账号状态；登出时置空。
     */
    private val account = MutableStateFlow<Account?>(null)
    private val lock = Mutex()
    private val publishLock = Mutex()
    private val preKeyLock = Mutex()
    /**
     * Holds each transmit call from reading the row through arming its timer, so sends and timers
     * never interleave.
     */
    private val wireLock = Mutex()
    /**
     * Every pre-key id comes from this generator through nextKeyId.
     */
    private val random = SecureRandom()
    /**
     * Keyed by the id given to transmit; onFrame cancels entries by the frame's clientId.
     */
    private val timers = ConcurrentHashMap<String, Job>()
    /**
     * Holds one Mutex per message id so concurrent mediaFile calls for the same message run one
     * after another, while different messages proceed in parallel.
     * Per-message locks, so retries of different messages don't serialise.
     */
    private val mediaLocks = ConcurrentHashMap<String, Mutex>()

    /** True once the account of the running session is open. */
    val ready = MutableStateFlow(false)

    /** Failures of secret-chat operations. */
    val failures = MutableSharedFlow<SecretFailure>(extraBufferCapacity = 16)

    /** Opens the account for [ownerId] and keeps it active until cancelled. */
    suspend fun runSession(ownerId: Long): Nothing = coroutineScope {
        val scope = this
        // The runSession scope is passed in so that work the account launches ends when the
        // session is cancelled.
        val current = withContext(Dispatchers.IO) { openAccount(ownerId, scope) }
        account.value = current
        ready.value = true
        try {
            launch { sessionLoop(scope) }
            awaitCancellation()
        } finally {
            // NonCancellable lets this cleanup run even though the coroutine is already cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                closeSession(current)
            }
        }
    }

    /** Runs [action] in the current account's scope; [name] labels it in failure reports. */
    private fun launchAction(name: String, action: suspend () -> Unit) {
        // Throws IllegalStateException before launching anything if no account is open.
        val current = checkNotNull(account.value)
        current.scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // With 16 extra buffer slots, emit suspends only after the buffer fills while
                // collectors are slow.
                failures.emit(SecretFailure(name, e))
            }
        }
    }

    // enqueue and enqueueMedia report under the same label.
    fun enqueue(id: Long, kind: String, text: String? = null, replyToId: String? = null, stickerId: String? = null) =
        launchAction("发送") { send(id, kind, text, replyToId, stickerId) }

    fun enqueueMedia(id: Long, media: PreparedMedia, replyToId: String?) =
        launchAction("发送") { sendMedia(id, media, replyToId) }

    // Sends a "timer" message kind through send, carrying seconds as its ttl.
    fun enqueueTimer(id: Long, seconds: Int) = launchAction("自动销毁设置") {
        send(id, "timer", ttl = seconds)
    }

    fun enqueueDelete(id: Long, target: String) = launchAction("删除") { delete(id, target) }

    /*
     * Builds one user's account from a Room database, a store and a folder in the no-backup area, all
     * named by the user id. The store is initialized and expire runs inside one database transaction.
     * After that, cleanup runs and any file in the folder that no message row points to is deleted.
     */
    /** Opens the on-device account for one user, creating it on first use. */
    private fun openAccount(userId: Long, scope: CoroutineScope): Account {
        val db = Room.databaseBuilder(context, SecretDatabase::class.java, "secret-$userId.db").build()
        val store = SecretStorage.forAccount(userId)
        // Files in noBackupFilesDir are left out of Android auto backup, and mkdirs does nothing when
        // the folder already exists.
        val files = File(context.noBackupFilesDir, "secret-$userId").apply { mkdirs() }
        val owner = Account(userId, db, store, files, scope)
        db.runInTransaction {
            owner.store.initialize()
            expire(owner)
        }
        cleanup(owner)
        // Drop any attachments on disk that no longer back a live message.
        val referenced = owner.dao.allMedia().mapNotNull { it.localMediaPath }.toSet()
        // If the folder can't be listed, listFiles returns null, and orEmpty then makes this step do
        // nothing.
        files.listFiles().orEmpty().filter { it.absolutePath !in referenced }.forEach(File::delete)
        return owner
    }

    /*
     * Clears the repository's account state under its mutex, so no other locked call sees a
     * half-closed account.
     */
    /** Closes the account's session under the lock, cancelling its timers and closing its database. */
    private suspend fun closeSession(owner: Account) = lock.withLock {
        // compareAndSet clears account only if it still holds this session's account, so a
        // newer session's account is kept.
        account.compareAndSet(owner, null)
        ready.value = false
        timers.values.forEach { it.cancel() }
        timers.clear()
        // The database is closed only after the shared state is reset.
        owner.db.close()
    }

    /*
     * Repeatedly runs expire in a transaction, then calls changed and removed for each id it returns.
     */
    /** Sweeps expired messages every half second while the scope is active. */
    private suspend fun sessionLoop(scope: CoroutineScope) {
        while (scope.isActive) {
            val expired = transaction { expire(it) }
            for (id in expired) {
                changed(id)
                removed(id)
            }
            // The pause keeps the loop from spinning, and delay ends the loop promptly once the scope
            // is cancelled.
            delay(500L)
        }
    }

    /*
     * Keeps secret chat messages and conversations for the currently loaded account and syncs them
     * with the server when a connection opens. Every storage access goes through transaction, which
     * runs one block at a time behind a mutex on the IO dispatcher, wraps it in a database
     * transaction, and then deletes any queued media files. Message bodies are sealed and opened with
     * a label built from the message's client id. The flows follow the account state flow and emit
     * empty results while no account is loaded.
     */
    private suspend fun <T> transaction(block: (Account) -> T): T = withContext(Dispatchers.IO) {
        lock.withLock {
            val current = account.value ?: throw IllegalStateException("Secret storage unavailable")
            // Snapshot of the media garbage queue taken before the block runs, so a rollback can
            // put it back exactly.
            val restore = current.garbage.toSet()
            try {
                // Cleanup runs only after the database transaction returns normally, so files are
                // never deleted for work that was rolled back.
                current.db.runInTransaction<T> { block(current) }.also { cleanup(current) }
            } catch (error: Throwable) {
                // Put the queued media paths back so a failed transaction loses none of them.
                current.garbage.clear()
                current.garbage.addAll(restore)
                throw error
            }
        }
    }

    /** Deletes queued media files; paths whose file could not be deleted stay queued. */
    private fun cleanup(current: Account) {
        // A path leaves the queue when its file is already gone or is deleted now, and
        // mediaRemoved is told about each such path.
        current.garbage.removeAll { path ->
            val file = File(path)
            (!file.exists() || file.delete()).also { if (it) mediaRemoved(path) }
        }
    }

    /**
     * Opens with the same "message:<clientId>" label that encoded seals with, tying each body to
     * its own client id.
     */
    private fun payload(current: Account, row: SecretMessageRow) = appJson.decodeFromString<SecretContent>(
        current.seal.open(row.text, "message:${row.clientId}").decodeToString(),
    )

    private fun encoded(current: Account, payload: SecretContent) = current.seal.seal(
        appJson.encodeToString(payload).toByteArray(),
        "message:${payload.clientId}",
    )

    /**
     * A counter kept in metadata. With no stored value the first call returns 1 and stores "1",
     * and the next returns 2. It should run inside a transaction so the read and the write stay
     * together.
     */
    private fun order(current: Account) = ((current.dao.metadata("order")?.toLong() ?: 0L) + 1).also {
        current.dao.put(SignalMetadata("order", it.toString()))
    }

    /**
     * flatMapLatest drops the old account's query when the account changes and switches to the new
     * one.
     *
     * Turns each list of message rows into a list of SecretMessage values. It drops expired rows and
     * asks for each remaining row's payload under the account. The test is strict, and now() is read
     * once per row. A row expiring at 1000 is kept when now() returns 999 and dropped at 1000.
     */
    fun messages(conversationId: Long): Flow<List<SecretMessage>> = account.flatMapLatest { current ->
        if (current == null) flowOf(emptyList())
        // flowOn runs the DAO query and the payload mapping on the IO dispatcher, and
        // leaves the collector in its own context.
        else current.dao.observeMessages(conversationId).map { rows ->
            // drop messages whose expiry time has already passed
            rows.filter { it.expiresAt == null || it.expiresAt > now() }.map { row ->
                val content = payload(current, row)
                SecretMessage(row, content)
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Maps the current account to the conversation flow for this id from the account's DAO. With no
     * account, it emits a single null instead.
     */
    fun conversation(id: Long): Flow<SecretConversationRow?> = account.flatMapLatest { current ->
        if (current == null) flowOf(null) else current.dao.observeConversation(id)
    }

    suspend fun onConnected() {
        account.value ?: return
        try {
            publishKeys()
            refreshConversations()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Key publishing or refresh failures don't stop the outbox and read-state sync below.
        }
        // The ids are collected inside the transaction and sent outside it, so the lock is not
        // held during network sends.
        transaction { it.dao.pending().map { row -> row.clientId } }.forEach { transmit(it) }
        val media = transaction { it.dao.allMedia().map { row -> row.clientId } }
        // Media retries run in the background in the account's scope, in list order. Cancellation
        // ends the loop, but other failures are swallowed so that later ids are still attempted.
        account.value?.scope?.launch {
            media.forEach { messageId ->
                try {
                    retryMedia(messageId)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // a failed retry does not stop the remaining ones
                }
            }
        }
        // Resends the last read marker for each conversation. Conversations with no
        // lastReadClientId are skipped.
        transaction { it.dao.conversations().mapNotNull { row -> row.lastReadClientId?.let { last -> ReadFrame(row.id, last) } } }.forEach {
            sendFrame(it)
        }
    }

    /*
     * Publishes this device's Signal identity and pre-keys to the server and keeps local conversation
     * records in step with the server list. publishKeys runs under publishLock: inside a transaction
     * it rotates the signed and Kyber pre-keys when needed and builds the upload request, then sends
     * it and calls replenish. replenish runs under preKeyLock and tops up one-time pre-keys when the
     * server count runs low. Because publishKeys calls replenish while holding publishLock, the locks
     * are always taken in that order. The conversation methods do nothing local while account is null.
     */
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
                buildList {
                    repeat(need.toInt()) {
                        var id: Int
                        do {
                            id = nextKeyId()
                        } while (a.store.containsPreKey(id))
                        // Each private record is saved locally before any upload, so every public
                        // key sent to the server has a matching private key here.
                        val record = PreKeyRecord(id, ECKeyPair.generate())
                        a.store.storePreKey(id, record)
                        add(PreKeyDto(id.toLong(), record.keyPair.publicKey.serialize().b64()))
                    }
                }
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

    /*
     * Keeps local encrypted-conversation rows in step with the server's conversation list and sets up
     * Signal sessions with peers. sync merges a list into local storage and recomputes unread count,
     * preview and latest time from stored messages; cachedConversations rebuilds a list from stored
     * rows and passes it through sync. open waits for account state, then publishes keys, opens on the
     * server, syncs, forces establish, copies the identity-change flag into the row, and sends
     * "start". All local reads and writes go through transaction, which supplies the account context
     * a.
     */
    /** 把会话列表合入本地：清掉不再出现的会话，刷新加密会话行，并补上未读数、摘要与时间。 */
    private fun syncInTransaction(list: List<Conversation>, set: Set<Long>, a: Account): List<Conversation> {
        val ids = list.map { it.id }
        // Only ids in set that are missing from list are purged, deleted and reported through
        // removed. With set {1,2} and list ids [2,3], only 1 is removed; the default empty set
        // removes nothing.
        for (id in set - ids.toSet()) {
            a.purge(id)
            a.dao.deleteConversation(id)
            removed(id)
        }
        // Non-secret conversations pass through unchanged. The result is sorted newest first by
        // lastActivityAt (local activity, then the last message, falling back to createdAt).
        return list.map { conversation ->
            if (!conversation.secret) return@map conversation
            // A secret conversation without a peer throws IllegalStateException here.
            val peer = checkNotNull(conversation.peer)
            val existing = a.dao.conversation(conversation.id)
            // The empty peerJson of a new row is replaced just below.
            val base = existing ?: SecretConversationRow(conversation.id, peer.id, conversation.createdAt, peerJson = "")
            val peerJson = appJson.encodeToString(UserDto(peer.id, peer.username, peer.displayName, peer.avatarVersion))
            val row = base.copy(
                peerJson = peerJson,
                muted = conversation.muted,
                endedAt = conversation.endedAt ?: existing?.endedAt,
            )
            a.dao.put(row)
            // Purge runs on every sync of an ended conversation, not only the first.
            if (row.endedAt != null) a.purge(row.id)
            conversation.peerLastReadClientId?.let { a.readByPeer(conversation.id, it) }
            val messages = a.dao.messages(conversation.id)
            val latest = messages.lastOrNull()
            val preview = if (row.endedAt != null) {
                "加密聊天已结束"
            } else {
                latest?.let { summary(payload(a, it), a.id) }
            }
            // sentAt is preferred, with createdAt as the fallback for the latest time.
            val latestAt = latest?.let { it.sentAt ?: it.createdAt }
            // Only unread messages sent by the peer count.
            val unread = messages.count { it.senderId == peer.id && !it.read }
            conversation.copy(
                unreadCount = unread.toLong(),
                endedAt = row.endedAt,
                localPreview = preview,
                localActivityAt = latestAt,
            )
        }.sortedWith(ConversationRecencyComparator())
    }

    /** Most recent first. */
    private class ConversationRecencyComparator : Comparator<Conversation> {
        /**
         * Swaps the two arguments passed to compareValues, so conversations sort newest first.
         */
        override fun compare(a: Conversation, b: Conversation): Int =
            compareValues(b.lastActivityAt, a.lastActivityAt)
    }

    /** 读取本地缓存的加密会话，整理成会话列表。 */
    suspend fun cachedConversations(): List<Conversation> {
        // When logged out, the result is empty and nothing is read.
        if (account.value == null) return emptyList()
        val cached = transaction { a ->
            a.dao.conversations().map { row ->
                val user = appJson.decodeFromString<UserDto>(row.peerJson).toModel()
                // Unread count and last message start empty and are filled in by sync below.
                Conversation(row.id, true, user, row.muted, null, null, 0, row.createdAt, endedAt = row.endedAt)
            }
        }
        // Called without set, so this sync deletes nothing.
        return sync(cached)
    }

    /** 断线时把发件箱里仍未送出的消息标记为失败。 */
    suspend fun onDisconnected() {
        if (account.value == null) return
        transaction { a ->
            for (pending in a.dao.pending()) {
                // Pending entries with no matching message row are skipped.
                val row = a.dao.message(pending.clientId) ?: continue
                a.dao.put(row.copy(status = "failed"))
            }
        }
    }

    /** 打开（建立）一段加密会话。 */
    suspend fun open(peerId: Long): Conversation {
        // 等待账号状态就绪。
        account.filterNotNull().first()
        publishKeys()
        val conversation = api.openSecretConversation(peerId).toModel()
        sync(listOf(conversation))
        // force re-runs the key agreement even when a session already exists.
        establish(peerId, force = true)
        // 把身份变更标记同步进会话行。
        transaction { a ->
            val current = a.dao.conversation(conversation.id) ?: return@transaction null
            // The flag is the string "true" written by establish when the peer identity differs.
            val changed = a.dao.metadata("identity-changed-$peerId") == "true"
            a.dao.put(current.copy(
                safetyChanged = changed,
            ))
        }
        send(conversation.id, "start")
        return conversation
    }

    /** 与对端完成 X3DH 协商，建立会话。
     *
     *  发现对端身份变更时：记录变更标记，清除与这位对端已结束会话的本地内容，删除旧会话并
     *  接受新身份，再给仍在进行的会话标上身份变更，随后建立新会话。 */
    private suspend fun establish(peer: Long, force: Boolean = false) {
        // Without force, an existing session skips the bundle fetch.
        if (!force && transaction { a -> a.store.containsSession(SignalProtocol.address(peer)) }) return
        val bundle = api.keys(peer)
        transaction { a ->
            val address = SignalProtocol.address(peer)
            val remote = IdentityKey(bundle.identityKey.unb64())
            val known = a.store.getIdentity(address)
            // A first contact (no stored identity) records no change and simply establishes.
            if (known != null && known != remote) {
                a.dao.put(SignalMetadata("identity-changed-$peer", "true"))
                // Ended conversations with this peer are purged, and the active ones are flagged
                // further down.
                a.dao.conversations().filter { it.peerId == peer && it.endedAt != null }
                    .forEach { a.purge(it.id) }
                a.store.deleteSession(address)
                a.store.saveIdentity(address, remote)
                a.dao.conversations().filter { it.peerId == peer && it.endedAt == null }
                    .forEach { a.dao.put(it.copy(safetyChanged = true)) }
            }
            // Runs whether or not the identity changed.
            SignalProtocol.establish(a.store, a.id, peer, SignalProtocol.bundle(bundle))
        }
    }

    /*
     * Sends a secret-chat message. It checks that the conversation is still open, sets up the session
     * with the peer, and then, in one transaction, builds, validates, encrypts and queues the content
     * and stores the local copy. Only after that transaction does it call changed and transmit with
     * the new client id, which it returns.
     */
    suspend fun send(
        id: Long,
        kind: String,
        text: String? = null,
        replyToId: String? = null,
        stickerId: String? = null,
        ttl: Int? = null,
        targets: List<String>? = null,
    ): String? {
        // The peer is read in its own short transaction so that establish runs outside any
        // transaction.
        val peer = transaction {
            val c = checkNotNull(it.dao.conversation(id))
            check(c.endedAt == null)
            c.peerId
        }
        establish(peer)
        val clientId = UUID.randomUUID().toString()
        transaction { a ->
            val c = checkNotNull(a.dao.conversation(id))
            // The conversation is read and checked again because it could have ended while
            // establish was running.
            check(c.endedAt == null)
            // An explicit ttl always wins. Otherwise only USER_KINDS inherit the conversation's
            // ttlSeconds, and every other kind gets 0. For example, a "timer" sent with a null ttl
            // gets 0.
            val ttl = ttl ?: if (kind in USER_KINDS) c.ttlSeconds else 0

            val p = SecretContent(kind, clientId, id, a.id, now(), text, replyToId,
                ttl, targets.orEmpty(), stickerId = stickerId
            )
            validateSecretContent(p, clientId, id, a.id)
            queue(a, p, peer)
            if (kind == "timer") {
                a.applyTimer(p)
            }
        }
        // These run after the transaction ends, so the outbox and message rows are already written
        // when listeners and transmit see the client id.
        changed(id)
        transmit(clientId)
        return clientId
    }

    // Encrypts the content for the peer, queues it in the outbox and, unless it is a
    // delete, stores the local copy of the message.
    private fun queue(a: Account, p: SecretContent, peer: Long) {
        // The whole SecretContent is serialised to UTF-8 JSON before encryption, and the
        // envelope's type and ciphertext become the outbox row.
        val bytes = appJson.encodeToString(p).toByteArray(Charsets.UTF_8)
        val env = SignalProtocol.encrypt(a.store, a.id, peer, bytes)
        a.dao.put(
            SecretOutboxRow(p.clientId, p.conversationId, peer, env.type, env.ciphertext)
        )
        if (p.kind != "delete") {
            // A row already stored under this clientId keeps its order number and local media
            // path, so only a new message draws a fresh order.
            val existing = a.dao.message(p.clientId)
            a.dao.put(
                SecretMessageRow(
                    clientId = p.clientId,
                    conversationId = p.conversationId,
                    senderId = a.id,
                    kind = p.kind,
                    text = encoded(a, p),
                    createdAt = p.createdAt,
                    orderNo = existing?.orderNo ?: order(a),
                    status = "sending",
                    ttlSeconds = p.ttlSeconds,
                    localMediaPath = existing?.localMediaPath,
                )
            )
        }
    }

    /*
     * Turns stored outbox rows into send frames for a socket and applies incoming server frames to the
     * store. transmit marks a row attempted in a transaction before sending, and restores that flag if
     * sendFrame rejects the frame. Each send starts a ten-second timer in the account's scope; ack and
     * error frames cancel it through onFrame. Callers hear of updates through the changed and removed
     * callbacks, keyed by id.
     */
 private suspend fun transmit(id: String) {
  wireLock.withLock {
   // Previous "attempted" flag, restored if the frame is not accepted.
   var attempted = false
   // Yields null, so nothing is sent, when the row is missing, not retryable, already sent, or its
   // conversation has ended.
   val outgoing = transaction { a -> val row = a.dao.outbox(id) ?: return@transaction null; if (!row.retry || row.sentAt != null) return@transaction null; val conversation = a.dao.conversation(row.conversationId); if (conversation?.endedAt != null) return@transaction null; attempted = row.attempted; a.dao.put(row.copy(attempted = true)); SendFrame(clientId = row.clientId, conversationId = row.conversationId, recipientId = row.recipientId, envelopeType = row.envelopeType, ciphertext = row.ciphertext) } ?: return
   val accepted = sendFrame(outgoing)
   // The attempted flag is restored only if sentAt is still null, so an ack that landed meanwhile
   // is kept.
   if (!accepted) transaction { a -> a.dao.outbox(id)?.let { if (it.sentAt == null) a.dao.put(it.copy(attempted = attempted)) }; a.dao.message(id)?.let { a.dao.put(it.copy(status = "failed")) } }
   // After ten seconds, a still unsent retryable message is marked failed and the connection is restarted.
   account.value?.let { current -> timers.remove(id)?.cancel(); timers[id] = current.scope.launch { delay(10_000); val shouldKick = transaction { a -> val row = a.dao.outbox(id); if (row?.sentAt == null && row?.retry == true) { a.dao.message(id)?.let { a.dao.put(it.copy(status = "failed")) }; true } else false }; if (shouldKick) reconnect() } }
  }
 }
 suspend fun onFrame(frame: ServerFrame): Boolean {
  // With no account, every frame returns false and storage is untouched.
  account.value ?: return false
  return when (frame) {
   is AckFrame -> { val id = transaction { a -> ackId(frame, a) } ?: return false; timers.remove(frame.clientId)?.cancel(); changed(id); true }
   is ErrorFrame -> { val clientId = frame.clientId ?: return false; val id = transaction { a -> errorId(clientId, frame, a) } ?: return false; timers.remove(clientId)?.cancel(); changed(id); true }
   is MessageFrame -> { frame.ciphertext ?: return false; receive(frame); true }
   is ConversationEndedFrame -> { transaction { a -> endConversation(frame, a) }; changed(frame.conversationId); removed(frame.conversationId); true }
   is PeerReadFrame -> { transaction { a -> isPeerRead(frame, a) } || return false; transaction { a -> markPeerRead(frame, a) }; changed(frame.conversationId); true }
   else -> false }
 }

    /** Marks the acknowledged message sent; the conversation id, or null without an outbox row. */
    private fun ackId(frame: AckFrame, a: Account): Long? =
        a.dao.outbox(frame.clientId)?.let { row ->
            a.dao.put(row.copy(sentAt = row.sentAt ?: frame.sentAt))
            a.dao.message(frame.clientId)?.let {
                a.dao.put(
                    it.copy(
                        sentAt = it.sentAt ?: frame.sentAt,
                        status = "sent",
                        error = null,
                    )
                )
            }
            row.conversationId
        }

    /** Marks the rejected message failed and no longer retried; the conversation id, or null. */
    private fun errorId(clientId: String, frame: ErrorFrame, a: Account): Long? =
        a.dao.outbox(clientId)?.let { row ->
            a.dao.put(row.copy(retry = false))
            a.dao.message(clientId)?.let {
                a.dao.put(
                    it.copy(
                        status = "failed",
                        error = frame.error,
                    )
                )
            }
            row.conversationId
        }

    /** True when the peer's read receipt is for a conversation stored here. */
    private fun isPeerRead(frame: PeerReadFrame, a: Account): Boolean =
        a.dao.conversation(frame.conversationId) != null

    private fun markPeerRead(frame: PeerReadFrame, a: Account) =
        a.readByPeer(frame.conversationId, frame.clientId)

    /** Records the end the server reported and purges the conversation's messages. */
    private fun endConversation(frame: ConversationEndedFrame, a: Account) {
        a.dao.conversation(frame.conversationId)?.let { row ->
            a.dao.put(row.copy(endedAt = frame.endedAt))
            a.purge(row.id)
        }
    }

    private suspend fun receive(frame: MessageFrame, recoverIdentity: Boolean = true) {
        if (transaction { it.isConversationMissing(frame) }) {
            refreshConversations()
        }
        if (transaction { it.isAlreadyHandled(frame) }) {
            sendFrame(DeliveredFrame(frame.clientId))
            return
        }
        var failed = false
        var message: Message? = null
        var ended = false
        try {
            transaction {
                val created = Ref.ObjectRef<Message?>()
                it.applyMessage(frame, Ref.BooleanRef(), created)
                message = created.element
                ended = it.dao.conversation(frame.conversationId)?.endedAt != null
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An untrusted identity is trusted once by re-establishing the session;
            // the retry runs without recovery, so a mismatch never loops.
            if (error is UntrustedIdentityException && recoverIdentity) {
                refreshConversations()
                establish(frame.senderId, force = true)
                receive(frame, recoverIdentity = false)
                return
            }
            failed = true
            transaction { it.markUndecryptable(frame) }
        }
        sendFrame(DeliveredFrame(frame.clientId))
        changed(frame.conversationId)
        if (message != null) incoming(checkNotNull(message))
        if (message?.kind in setOf(MessageKind.IMAGE, MessageKind.VOICE)) {
            account.value?.scope?.launch {
                try {
                    mediaFile(frame.clientId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Best-effort prefetch; a failed fetch is ignored.
                }
            }
        }
        if (ended) removed(frame.conversationId)
        account.value?.scope?.launch { retryReceive(failed, frame) }
    }

    /*
     * Picks a recovery step from a flag set by the caller and ignores any failure of that step, except
     * cancellation.
     */
    /**
     * Recovers from a failed receive: re-establishes the session with the sender if that failed,
     * otherwise tops up the one-time pool.
     */
    private suspend fun retryReceive(
        failedSession: Boolean,
        sender: MessageFrame,
    ) = try {
        if (failedSession) establish(sender.senderId, true) else replenish()
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine still stops, since the catch-all below would otherwise
        // absorb it.
        throw e
    } catch (_: Exception) {
        // Errors other than cancellation are ignored.
    }

    /*
     * Secret-chat message handling, working on a per-account local store: incoming frames are checked,
     * decrypted, validated and stored, and read marks, deletions, timers and expiry are applied to the
     * stored rows. The private extension functions run against an Account inside the transaction
     * block, while the public suspend functions wrap them in one transaction and only afterwards send
     * frames and report the changed conversation. Messages the peer can see are marked in seen rows,
     * and deleted ones leave tombstone rows, so a repeated or late frame is ignored rather than
     * applied twice. Read and delete paths both rely on orderNo to compare positions within a
     * conversation.
     */
    private fun Account.isConversationMissing(
        frame: MessageFrame
    ): Boolean = dao.conversation(frame.conversationId) == null

    /**
     * A clientId counts as handled if it was marked seen, which includes undecryptable and deleted
     * messages, or is still stored as a message.
     */
    private fun Account.isAlreadyHandled(
        frame: MessageFrame
    ): Boolean = dao.seen(frame.clientId) || dao.message(frame.clientId) != null

    /**
     * Results go back through refs: deleted is set when a delete control was applied, and created
     * gets a Message only for the kinds in USER_KINDS, so timer and other control rows are stored
     * without surfacing a message.
     */
    private fun Account.applyMessage(
        frame: MessageFrame,
        deleted: Ref.BooleanRef,
        created: Ref.ObjectRef<Message?>,
    ) {
        val row = checkNotNull(dao.conversation(frame.conversationId))
        // Rejects a frame unless it comes from this conversation's peer and is addressed to this
        // account, before any decryption is attempted.
        require(frame.senderId == row.peerId && frame.recipientId == id)
        val plaintext = SignalProtocol.decrypt(
            store,
            id,
            row.peerId,
            Envelope(checkNotNull(frame.envelopeType), checkNotNull(frame.ciphertext)),
        )
        val content = appJson.decodeFromString(
            SecretContent.serializer(),
            plaintext.decodeToString(),
        ).also { validateSecretContent(it, frame.clientId, row.id, frame.senderId) }
        // The seen row is written before the ended or tombstone checks, so a frame skipped below
        // is still recognised as handled when it arrives again.
        dao.put(SecretSeenRow(content.clientId, row.id))
        // Nothing is applied once the conversation has ended, or when this clientId already has a
        // tombstone because it was deleted before it arrived.
        if (row.endedAt == null && dao.deleted(content.clientId) == null) {
            if (content.kind == "delete") {
                // Each target is erased through erase, which skips ids that belong to another
                // conversation, so a delete cannot reach outside row.id.
                content.targetIds.forEach { target -> erase(row.id, target) }
                deleted.element = true
            } else {
                dao.put(
                    SecretMessageRow(
                        clientId = content.clientId,
                        conversationId = row.id,
                        senderId = frame.senderId,
                        kind = content.kind,
                        text = encoded(this, content),
                        createdAt = content.createdAt,
                        orderNo = order(this),
                        sentAt = frame.sentAt,
                        ttlSeconds = content.ttlSeconds,
                    )
                )
                // The timer row is stored like any message, and applyTimer then decides whether it
                // becomes the conversation's current timer.
                if (content.kind == "timer") applyTimer(content)
                if (content.kind in USER_KINDS) {
                    created.element = Message(
                        clientId = content.clientId,
                        conversationId = row.id,
                        senderId = frame.senderId,
                        sentAt = frame.sentAt,
                        kind = MessageKind.of(content.kind),
                        text = content.text,
                        mediaId = content.mediaId,
                        replyToId = content.replyToId,
                        durationMs = content.durationMs,
                        null,
                        stickerId = content.stickerId,
                    )
                }
            }
        }
    }

    /**
     * Used when a frame cannot be handled normally; it marks the clientId seen even if the
     * conversation is gone, so the same frame is not retried.
     */
    private fun Account.markUndecryptable(frame: MessageFrame) {
        dao.put(SecretSeenRow(frame.clientId, frame.conversationId))
        val row = dao.conversation(frame.conversationId) ?: return
        if (row.endedAt != null || dao.deleted(frame.clientId) != null) return
        // Stands in for the undecryptable message with an "error" entry carrying a fixed text,
        // placed in order like a received message.
        val content = SecretContent("error", frame.clientId, row.id, frame.senderId, frame.sentAt, "这条消息无法解密")
        dao.put(
            SecretMessageRow(
                content.clientId,
                row.id,
                frame.senderId,
                content.kind,
                encoded(this, content),
                frame.sentAt,
                order(this),
                frame.sentAt,
            )
        )
    }

    suspend fun markRead(localId: Long, messageId: String) {
        // When the read could not be applied, for example an unknown message or a watermark that
        // would move back, no ReadFrame is sent and no change is reported.
        if (!transaction { it.markReadable(localId, messageId) }) return
        sendFrame(ReadFrame(localId, messageId))
        changed(localId)
    }

    /**
     * Returns true only after every peer message up to the target's orderNo is marked read and the
     * conversation's lastReadClientId points at messageId.
     */
    private fun Account.markReadable(localId: Long, messageId: String): Boolean {
        val row = dao.conversation(localId) ?: return false
        val target = dao.message(messageId) ?: return false
        if (target.senderId != row.peerId || target.conversationId != localId) return false
        // The read watermark must not move backward.
        val last = row.lastReadClientId?.let { lastRead ->
            dao.message(lastRead)?.orderNo ?: dao.deleted(lastRead)?.orderNo
        }
        // Example: with the last read at orderNo 7, reading a message at orderNo 5 is refused,
        // while orderNo 7 or 9 goes ahead.
        if (last != null && last > target.orderNo) return false
        dao.messages(localId).filter { it.senderId == row.peerId && it.orderNo <= target.orderNo }
            .forEach { item ->
                dao.put(
                    item.copy(
                        read = true,
                        expiresAt = if (item.kind in USER_KINDS) {
                            secretExpiry(item.ttlSeconds, now(), item.expiresAt)
                        } else null,
                    )
                )
            }
        dao.put(row.copy(lastReadClientId = messageId))
        return true
    }

    /**
     * Mirrors markReadable for the peer's read receipt, but applies it to our own messages and
     * stores the position as peerReadOrder.
     */
    private fun Account.readByPeer(conversationId: Long, messageId: String) {
        val row = dao.conversation(conversationId) ?: return
        // Order number of our own message the peer has read, whether still stored or already deleted.
        val message = dao.message(messageId)
        val tombstone = dao.deleted(messageId)
        val target = message?.takeIf { it.senderId == id && it.conversationId == conversationId }?.orderNo
            ?: tombstone?.takeIf { it.conversationId == conversationId && it.senderId == id }?.orderNo
            ?: return
        // An older receipt is dropped; an equal one runs again and changes nothing new.
        if (target < row.peerReadOrder) return
        dao.messages(conversationId)
            .filter { it.senderId == id && it.orderNo <= target }
            .forEach { item ->
                dao.put(
                    item.copy(
                        read = true,
                        expiresAt = if (item.kind in USER_KINDS) {
                            secretExpiry(item.ttlSeconds, now(), item.expiresAt)
                        } else null,
                    )
                )
            }
        dao.put(row.copy(peerReadOrder = target))
    }

    private fun Account.applyTimer(p: SecretContent) {
        val row = dao.conversation(p.conversationId) ?: return
        // Most recent wins by createdAt, with clientId as the tiebreak: with timerAt 100, a timer
        // created at 100 with a larger clientId replaces it, and one created at 99 does not.
        if (p.createdAt > row.timerAt ||
            (p.createdAt == row.timerAt && p.clientId > row.timerId)
        ) {
            dao.put(row.copy(ttlSeconds = p.ttlSeconds, timerAt = p.createdAt, timerId = p.clientId))
        }
    }

    /**
     * The delete commits before transmit runs, and the conversation is reported changed and
     * removed even when no control message was queued.
     */
    suspend fun delete(localId: Long, messageId: String) {
        val id = transaction { it.deleteTarget(messageId, localId) }
        if (id != null) transmit(id)
        changed(localId)
        removed(localId)
    }

    private fun Account.deleteTarget(messageId: String, localId: Long): String? {
        val target = dao.message(messageId) ?: return null
        require(target.conversationId == localId)
        val conversation = checkNotNull(dao.conversation(localId))
        check(conversation.endedAt == null)
        val unsent = dao.outbox(messageId)
        // A delete control goes to the peer unless the target is our own message that is still in
        // the outbox and was never attempted; such a message is only erased locally.
        val control = if (target.senderId != id || unsent == null || unsent.attempted) {
            SecretContent("delete", UUID.randomUUID().toString(), localId, id, now(), targetIds = listOf(messageId))
        } else null
        control?.let { queue(this, it, conversation.peerId) }
        erase(localId, messageId)
        return control?.clientId
    }

    /**
     * Writes a tombstone, then drops the message and its outbox entry; ids that belong to another
     * conversation are left alone.
     */
    private fun Account.erase(localId: Long, messageId: String) {
        val message = dao.message(messageId)
        if (message != null && message.conversationId != localId) return
        val tombstone = dao.deleted(messageId)
        if (tombstone != null && tombstone.conversationId != localId) return
        // The tombstone keeps the orderNo and sender from the message, or from an earlier
        // tombstone, so the read watermarks can still find its position after deletion.
        dao.put(SecretDeletedRow(messageId, localId, message?.orderNo ?: tombstone?.orderNo, message?.senderId ?: tombstone?.senderId))
        // The local media file is not deleted here; its path is only added to garbage.
        message?.localMediaPath?.let(garbage::add)
        dao.deleteMessage(messageId)
        dao.deleteOutbox(messageId)
    }

    /**
     * Erases every message that dao.expired reports as due at now() and returns the set of
     * affected conversation ids for the caller to refresh.
     */
    fun expire(a: Account): Set<Long> = with(a) {
        val due = dao.expired(now())
        val conversations = mutableSetOf<Long>()
        due.forEach { item ->
            erase(item.conversationId, item.clientId)
            conversations += item.conversationId
        }
        conversations
    }

    /**
     * Erases each stored message of the conversation, so each leaves a tombstone, then removes any
     * outbox entries still left for it.
     */
    private fun Account.purge(localId: Long) {
        dao.messages(localId).forEach { erase(localId, it.clientId) }
        dao.deleteOutboxFor(localId)
    }

    /*
     * Handles the local side of secret conversations: ending and purging them, computing the safety
     * number, and queueing outgoing image or voice media. Local storage work runs inside
     * `transaction`, whose block gets a handle exposing the dao, key store, files directory and our
     * own id. Server calls, the `changed` and `removed` callbacks, and the upload all run outside that
     * block. A media message is persisted as an `uploading` row with its encoded envelope before
     * `retryMedia` starts sending it.
     */
    /// Ends a conversation on the server, then purges everything held locally for it
    /// and deletes the conversation row.
    suspend fun end(id: Long) {
        // The server call comes first, so if it throws, nothing local is purged and neither
        // callback fires.
        api.endSecretConversation(id)
        transaction { a ->
            a.purge(id)
            a.dao.deleteConversation(id)
        }
        // `changed` always fires before `removed` for the same id.
        changed(id)
        removed(id)
    }

    /// Safety number computed from our identity key and the peer's.
    suspend fun safetyCode(peer: Long): String = transaction { a ->
        val theirs =
            checkNotNull(a.store.getIdentity(SignalProtocol.address(peer)))
        // The lookup above throws IllegalStateException when no identity key is stored for the
        // peer.
        SignalProtocol.fingerprint(a.id, a.store.identityKeyPair.publicKey, peer, theirs)
    }

    /// Stores a picked image or voice note as an outgoing secret message under a fresh
    /// media key, then starts its upload.
    suspend fun sendMedia(id: Long, media: PreparedMedia, replyToId: String?) {
        // Persist the row as `uploading`; the picked file is deleted whether or not this
        // succeeds.
        val messageId = UUID.randomUUID().toString()
        try {
            transaction { a ->
                val conversation = checkNotNull(a.dao.conversation(id))
                // Sending into an ended conversation throws here, and the `finally` below still
                // deletes the picked file.
                check(conversation.endedAt == null)
                val content =
                    SecretContent(
                        kind = media.kind.name.lowercase(),
                        clientId = messageId,
                        conversationId = id,
                        senderId = a.id,
                        createdAt = now(),
                        replyToId = replyToId,
                        ttlSeconds = conversation.ttlSeconds,
                        mediaKey = b64(SecretMedia.key()),
                        mimeType = media.mimeType,
                        durationMs = media.durationMs,
                    )
                // The name is the message id plus "jpg" for images and "m4a" for any other kind.
                val path = File(a.files, "$messageId.${if (media.kind == MessageKind.IMAGE) "jpg" else "m4a"}")
                media.file.copyTo(path)
                // The fresh media key generated for `content` is kept only inside the encoded
                // envelope stored on this row.
                a.dao.put(
                    SecretMessageRow(
                        clientId = messageId,
                        conversationId = id,
                        senderId = a.id,
                        kind = content.kind,
                        text = encoded(a, content),
                        createdAt = content.createdAt,
                        orderNo = order(a),
                        status = "uploading",
                        ttlSeconds = content.ttlSeconds,
                        localMediaPath = path.absolutePath,
                    ),
                )
            }
        } finally {
            // If the transaction throws, `changed` and `retryMedia` are skipped.
            media.file.delete()
        }
        changed(id)
        // Upload runs outside the transaction.
        retryMedia(messageId)
    }

    /*
     * Retries the upload of a stored media message. Inside a transaction the row is marked uploading,
     * and the media bytes from its payload are written to a temporary file and uploaded through the
     * API client. The stored payload is then rewritten with the returned transport id before the
     * message is transmitted. A per-message mutex serialises retries of one id, and failures write an
     * error code to the row.
     */
    /**
     * Retry a media message whose upload failed. The file is restored from the stored
     * record, re-uploaded, and the message re-sent. On failure the message is marked
     * "upload_failed" and the error is rethrown.
     */
    @Suppress("TooGenericExceptionCaught", "CyclomaticComplexMethod", "LongMethod", "ReturnCount")
    suspend fun retryMedia(id: String) {
        // Pre-check without the per-id lock; otherwise only the media file is resolved.
        if (!transaction { a -> isMissingMedia(id, a) }) {
            mediaFile(id)
            return
        }
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent retries of the same id
        // share one Mutex and run one after another.
        val mutex = mediaLocks.computeIfAbsent(id) { Mutex() }
        mutex.withLock {
            // A row deleted since the pre-check yields null and the method returns quietly; a
            // failed checkNotNull or check throws before the try block, so no upload_failed mark
            // is written.
            val (acc, row, content) = transaction {
                val row = it.dao.message(id) ?: return@transaction null
                // Re-check under the lock: an ended conversation must block the re-upload.
                val conversation = checkNotNull(it.dao.conversation(row.conversationId))
                check(conversation.endedAt == null)
                it.dao.put(
                    row.copy(
                        status = "uploading", error = null,
                    ),
                )
                Triple(it, row, payload(it, row))
            } ?: return
            val file = File(acc.files, "$id.upload")
            try {
                val convo = checkNotNull(transaction { it.dao.conversation(row.conversationId) })
                establish(convo.peerId)
                // Encrypt the local copy into the file that is uploaded below.
                withContext(Dispatchers.IO) {
                    // A payload without media throws IllegalStateException here, which the catch
                    // stores as invalid_media.
                    encryptMediaTo(file, row, content)
                }
                val tid = api.uploadMedia(row.conversationId, file, "application/octet-stream", null)
                // The peer reads the media descriptor embedded in the payload, so the
                // stored record is updated with the new transport id before it is sent.
                transaction {
                    // The content read under the lock is queued again with the new media id.
                    requeueMedia(id, row, content, tid, it)
                }
                transmit(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // For example, a dropped connection raising IOException is stored as network,
                // while an ApiException keeps its own code.
                val code = when (e) {
                    is ApiException -> e.code
                    is IOException -> "network"
                    else -> "invalid_media"
                }
                // The row is re-read, and nothing is written if it was deleted meanwhile.
                transaction { current ->
                    current.dao.message(id)?.let {
                        current.dao.put(
                            it.copy(
                                status = "upload_failed", error = code,
                            ),
                        )
                    }
                }
                throw e
            } finally {
                // The restored copy is only needed for the upload.
                file.delete()
            }
        }
    }

    /*
     * Reads a saved attachment into memory in one go and writes its encrypted bytes to the target
     * file, using the content's base64 media key.
     */
    /** Encrypts one attachment from its saved file with the content's media key. */
    private fun encryptMediaTo(target: File, row: SecretMessageRow, content: SecretContent) {
        // checkNotNull throws IllegalStateException when the row has no saved path, and the next line
        // does the same when the content has no key.
        val plain = File(checkNotNull(row.localMediaPath)).readBytes()
        target.writeBytes(SecretMedia.encrypt(plain, checkNotNull(content.mediaKey).unb64()))
    }

    /*
     * Resolves secret-chat message attachments to files on disk and builds conversation-list previews
     * for message content. mediaFile locks per message id, then reads the message row through
     * transaction with the current Account. A missing attachment is downloaded into a .part file and
     * decoded into a .decoded file off the main thread. A second transaction renames that file to its
     * final name and records the path on the row. If any step throws, all three files are deleted and
     * the error is rethrown.
     */
    // True if [a] sent message [id] and its content carries no media id yet.
    private fun isMissingMedia(id: String, a: Account): Boolean {
        // A deleted message counts as not missing media, so this returns false rather than
        // throwing.
        val row = a.dao.message(id) ?: return false
        return row.senderId == a.id && payload(a, row).mediaId == null
    }

    // Queues [content] again with [mediaId] set, unless the message is gone or has changed kind.
    private fun requeueMedia(
        id: String,
        row: SecretMessageRow,
        content: SecretContent,
        mediaId: Long,
        current: Account,
    ) {
        // Returns silently if the message was deleted, but the checks below throw if its
        // conversation row is missing or already ended.
        val stored = current.dao.message(id) ?: return
        val conversation = checkNotNull(current.dao.conversation(row.conversationId))
        check(conversation.endedAt == null)
        // Compares against the kind in the caller's row snapshot, so a message whose kind changed
        // since that snapshot is not requeued.
        if (stored.kind != row.kind) return
        queue(current, content.copy(mediaId = mediaId), conversation.peerId)
    }

    /**
     * Returns the local path of message [id]'s attachment, downloading and decoding it first
     * if it is not on disk yet.
     */
    suspend fun mediaFile(id: String): String {
        // computeIfAbsent is atomic, so two callers racing on a new id receive the same Mutex.
        val lock = mediaLocks.computeIfAbsent(id) { Mutex() }
        lock.withLock {
            val (a, row, content) = transaction { a ->
                val row = checkNotNull(a.dao.message(id))
                row.localMediaPath?.let {
                    // A null content in the triple marks the file as already present, which skips
                    // decoding the payload.
                    if (File(it).isFile) return@transaction Triple(a, row, null)
                }
                Triple(a, row, payload(a, row))
            }
            if (content == null) return checkNotNull(row.localMediaPath)
            // Throws if the content carries no media id, before any file is created.
            val mediaId = checkNotNull(content.mediaId)

            val part = File(a.files, "$id.part")
            val decoded = File(a.files, "$id.decoded")
            // Kind "image" gets a .jpg name; every other kind, such as "voice", gets .m4a.
            val destination = File(
                a.files,
                "$id.${if (content.kind == "image") "jpg" else "m4a"}",
            )
            try {
                api.downloadMedia(mediaId, part)
                // Decrypts the downloaded bytes with the content's media key; a null mediaKey makes
                // checkNotNull throw IllegalStateException.
                withContext(Dispatchers.IO) {
                    decoded.writeBytes(SecretMedia.decrypt(part.readBytes(), checkNotNull(content.mediaKey).unb64()))
                }
                val linked = transaction {
                    // Aborts if the Account changed during the download, so the catch below
                    // deletes this account's files.
                    check(it === a)
                    val current = it.dao.message(id) ?: return@transaction false
                    val conversation = it.dao.conversation(current.conversationId)
                    if (conversation?.endedAt != null) {
                        return@transaction false
                    }
                    val expiry = current.expiresAt
                    // Expiry is inclusive: with expiresAt 1000 and now() 1000 the file is not
                    // linked.
                    if (expiry != null && expiry <= now()) return@transaction false
                    // Link the decoded file only while the message exists, its conversation
                    // has not ended and it has not expired.
                    check(decoded.renameTo(destination))
                    it.dao.put(current.copy(localMediaPath = destination.absolutePath))
                    true
                }
                // A false result becomes an exception here, so the catch block deletes the
                // downloaded files instead of leaving them behind.
                check(linked)
            } catch (failure: Throwable) {
                part.delete()
                decoded.delete()
                destination.delete()
                throw failure
            }
            // After the rename, decoded no longer exists, so only the part file is actually
            // removed here.
            part.delete()
            decoded.delete()
            return destination.absolutePath
        }
    }

    /**
     * A conversation-list preview for a message's content.
     */
    fun summary(p: SecretContent, account: Long): String = when (p.kind) {
        "error" -> "这条消息无法解密"
        "image" -> "[图片]"
        "voice" -> "[语音]"
        "sticker" -> "[表情]"
        "timer" -> {
            // A ttlSeconds of 0 produces the "turned off" text; any other value is formatted by
            // secretTtlLabel.
            val who = if (p.senderId == account) "你" else "对方"
            if (p.ttlSeconds == 0) "${who}已关闭消息自动销毁"
            else "${who}已将消息自动销毁时间设为 ${secretTtlLabel(p.ttlSeconds)}"
        }
        "start" -> if (p.senderId == account) "你已发起加密聊天" else "对方已发起加密聊天"
        else -> p.text.orEmpty()
    }
}
