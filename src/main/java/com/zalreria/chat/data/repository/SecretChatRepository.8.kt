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
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.Envelope
import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.crypto.SignalProtocol
import com.zalreria.chat.crypto.secretExpiry
import com.zalreria.chat.crypto.validateSecretContent
import com.zalreria.chat.data.local.SecretDeletedRow
import com.zalreria.chat.data.local.SecretMessageRow
import com.zalreria.chat.data.local.SecretSeenRow
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.ReadFrame
import com.zalreria.chat.data.remote.dto.appJson
import java.util.UUID
import kotlin.jvm.internal.Ref

// Excerpt: one part of the secret chat repository. This part handles receiving
// incoming frames, marking messages read, deleting them, applying timers and
// purging expired or leftover messages. It relies on these members declared elsewhere:
//   suspend fun <T> transaction(block: (Account) -> T): T
//   private fun encoded(a: Account, p: SecretContent): ByteArray
//   private fun order(a: Account): Long
//   private fun queue(a: Account, p: SecretContent, peer: Long)
//   private suspend fun transmit(id: String)
//   class Account
class SecretChatRepository(
    private val sendFrame: suspend (ClientFrame) -> Boolean,
    private val changed: suspend (Long) -> Unit,
    private val removed: (Long) -> Unit,
    private val now: () -> Long,
) {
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
        repository: SecretChatRepository,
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
                content.targetIds.forEach { target -> repository.run { erase(row.id, target) } }
                deleted.element = true
            } else {
                dao.put(
                    SecretMessageRow(
                        clientId = content.clientId,
                        conversationId = row.id,
                        senderId = frame.senderId,
                        kind = content.kind,
                        encoded = repository.encoded(this, content),
                        contentAt = content.createdAt,
                        orderNo = repository.order(this),
                        receivedAt = frame.sentAt,
                        ttlSeconds = content.ttlSeconds,
                    )
                )
                // The timer row is stored like any message, and applyTimer then decides whether it
                // becomes the conversation's current timer.
                if (content.kind == "timer") repository.run { applyTimer(content) }
                if (content.kind in USER_KINDS) {
                    created.element = Message(
                        clientId = content.clientId,
                        conversationId = row.id,
                        senderId = frame.senderId,
                        createdAt = frame.sentAt,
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
    private fun Account.markUndecryptable(frame: MessageFrame, repository: SecretChatRepository) {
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
                repository.encoded(this, content),
                frame.sentAt,
                repository.order(this),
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
        val last = row.lastReadClientId?.let { order ->
            dao.message(order)?.orderNo ?: dao.deleted(order)?.orderNo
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
            dao.put(row.copy(timerSeconds = p.ttlSeconds, timerAt = p.createdAt, timerId = p.clientId))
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

    companion object {
        /**
         * Message kinds that count as user content: only these produce a Message on receipt and an
         * expiry once read.
         */
        val USER_KINDS: Set<String> = setOf(SecretKinds.TEXT, SecretKinds.IMAGE, SecretKinds.VOICE, SecretKinds.STICKER)
    }
}
