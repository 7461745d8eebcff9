/*
 * Sends a secret-chat message. It checks that the conversation is still open, sets up the session
 * with the peer, and then, in one transaction, builds, validates, encrypts and queues the content
 * and stores the local copy. Only after that transaction does it call changed and transmit with
 * the new client id, which it returns.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.crypto.SignalProtocol
import com.zalreria.chat.crypto.validateSecretContent
import com.zalreria.chat.data.local.SecretMessageRow
import com.zalreria.chat.data.local.SecretOutboxRow
import com.zalreria.chat.data.remote.dto.appJson
import java.util.UUID
import kotlinx.serialization.encodeToString

class SecretChatRepository(
    private val changed: suspend (Long) -> Unit,
    private val now: () -> Long,
) {
    suspend fun send(
        id: Long,
        kind: String,
        text: String?,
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
                ttl, targets, stickerId = stickerId
            )
            validateSecretContent(p, clientId, id, a.id)
            queue(a, p, peer)
            if (kind == "timer") {
                applyTimer(a, p)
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
                    paddedPayload = encoded(a, p),
                    createdAt = p.createdAt,
                    orderNo = existing?.orderNo ?: order(a),
                    status = "sending",
                    expiring = false,
                    ttlSeconds = p.ttlSeconds,
                    localMediaPath = existing?.localMediaPath,
                )
            )
        }
    }
}
