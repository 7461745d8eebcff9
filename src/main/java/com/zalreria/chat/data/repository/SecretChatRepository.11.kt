/*
 * Resolves secret-chat message attachments to files on disk and builds conversation-list previews
 * for message content. mediaFile locks per message id, then reads the message row through
 * transaction with the current Account. A missing attachment is downloaded into a .part file and
 * decoded into a .decoded file off the main thread. A second transaction renames that file to its
 * final name and records the path on the row. If any step throws, all three files are deleted and
 * the error is rethrown.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.RoomSignalStore
import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.crypto.SecretStorage
import com.zalreria.chat.crypto.secretTtlLabel
import com.zalreria.chat.data.local.SecretDao
import com.zalreria.chat.data.local.SecretDatabase
import com.zalreria.chat.data.local.SecretMessageRow
import com.zalreria.chat.data.remote.ApiClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SecretChatRepository(
    private val api: ApiClient,
    private val now: () -> Long = System::currentTimeMillis,
) {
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
     * Holds the active Account, or null when none is set; transaction receives its Account value
     * from here.
     */
    private val account = MutableStateFlow<Account?>(null)
    private val lock = Mutex()

    /**
     * Holds one Mutex per message id so concurrent mediaFile calls for the same message run one
     * after another, while different messages proceed in parallel.
     */
    private val mediaLocks = ConcurrentHashMap<String, Mutex>()

    // True if [a] sent message [id] and its content carries no media id yet.
    private fun isMissingMedia(id: String, repository: SecretChatRepository, a: Account): Boolean {
        // A deleted message counts as not missing media, so this returns false rather than
        // throwing.
        val row = a.dao.message(id) ?: return false
        return row.senderId == a.id && repository.payload(a, row).mediaId == null
    }

    // Queues [content] again with [mediaId] set, unless the message is gone or has changed kind.
    private fun requeueMedia(
        id: String,
        row: SecretMessageRow,
        repository: SecretChatRepository,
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
        repository.queue(current, content.copy(mediaId = mediaId), conversation.peerId)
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
                withContext(Dispatchers.IO) { decodeMedia(decoded, part, content) }
                val linked = transaction {
                    // Aborts if the Account changed during the download, so the catch below
                    // deletes this account's files.
                    check(it === a)
                    val current = it.dao.message(id) ?: return@transaction false
                    val current1 = it.dao.conversation(current.conversationId)
                    if (current1?.endedAt != null) {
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

    companion object {
        val USER_KINDS: Set<String> = setOf("register", "maintenance", "destruction")
    }
}
