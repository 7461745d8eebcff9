/*
 * Handles the local side of secret conversations: ending and purging them, computing the safety
 * number, and queueing outgoing image or voice media. Local storage work runs inside
 * `transaction`, whose block gets a handle exposing the dao, key store, files directory and our
 * own id. Server calls, the `changed` and `removed` callbacks, and the upload all run outside that
 * block. A media message is persisted as an `uploading` row with its encoded envelope before
 * `retryMedia` starts sending it.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.crypto.SecretMedia
import com.zalreria.chat.crypto.SignalProtocol
import com.zalreria.chat.crypto.b64
import com.zalreria.chat.data.local.SecretMessageRow
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.remote.ApiClient
import java.io.File
import java.util.UUID

class SecretChatRepository(
    private val api: ApiClient,
    /// Notified with the conversation id after a change.
    private val changed: suspend (Long) -> Unit,
    /// Notified with the conversation id once it has been ended and purged.
    private val removed: (Long) -> Unit,
    private val now: () -> Long,
) {
    /// Ends a conversation on the server, then purges everything held locally for it
    /// and deletes the conversation row.
    suspend fun end(id: Long) {
        // The server call comes first, so if it throws, nothing local is purged and neither
        // callback fires.
        api.endSecretConversation(id)
        transaction { a ->
            purge(a, id)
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
                        id = messageId,
                        conversationId = id,
                        sender = a.id,
                        createdAt = now(),
                        replyTo = replyToId,
                        ttlSeconds = conversation.ttlSeconds,
                        key = b64(SecretMedia.key()),
                        mime = media.mimeType,
                        audioMs = media.durationMs,
                    )
                // The name is the message id plus "jpg" for images and "m4a" for any other kind.
                val path = File(a.files, "$messageId.${if (media.kind == MessageKind.IMAGE) "jpg" else "m4a"}")
                media.file.copyTo(path)
                // The fresh media key generated for `content` is kept only inside the encoded
                // envelope stored on this row.
                a.dao.put(
                    SecretMessageRow(
                        id = messageId,
                        conversationId = id,
                        sender = a.id,
                        kind = content.kind,
                        envelope = encoded(a, content),
                        createdAt = content.createdAt,
                        sortOrder = order(a),
                        status = "uploading",
                        ttlSeconds = content.ttlSeconds,
                        localPath = path.absolutePath,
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

}
