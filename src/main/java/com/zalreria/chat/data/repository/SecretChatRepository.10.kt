/*
 * Retries the upload of a stored media message. Inside a transaction the row is marked uploading,
 * and the media bytes from its payload are written to a temporary file and uploaded through the
 * API client. The stored payload is then rewritten with the returned transport id before the
 * message is transmitted. A per-message mutex serialises retries of one id, and failures write an
 * error code to the row.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.ApiException
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SecretChatRepository(
    private val api: ApiClient,
) {
    private val account = MutableStateFlow<Account?>(null)
    private val lock = Mutex()
    // Per-message locks, so retries of different messages don't serialise.
    private val mediaLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Retry a media message whose upload failed. The file is restored from the stored
     * record, re-uploaded, and the message re-sent. On failure the message is marked
     * "upload_failed" and the error is rethrown.
     */
    @Suppress("TooGenericExceptionCaught", "CyclomaticComplexMethod", "LongMethod", "ReturnCount")
    suspend fun retryMedia(id: String) {
        // Pre-check without the per-id lock; otherwise only the media file is resolved.
        if (!transaction { a -> a.dao.message(id) != null }) {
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
                        deliveryState = "uploading", error = null,
                    ),
                )
                Triple(it, row, payload(it, row))
            } ?: return
            val file = File(acc.files, "$id.upload")
            try {
                val convo = checkNotNull(transaction { it.dao.conversation(row.conversationId) })
                establish(convo.peerId)
                // Restore the local copy that is uploaded below.
                withContext(Dispatchers.IO) {
                    // A payload without media throws IllegalStateException here, which the catch
                    // stores as invalid_media.
                    file.writeBytes(checkNotNull(content.media).bytes)
                }
                val tid = api.uploadMedia(row.conversationId, file, "application/octet-stream", null)
                // The peer reads the media descriptor embedded in the payload, so the
                // stored record is updated with the new transport id before it is sent.
                transaction {
                    // The payload is rebuilt from the row read under the lock, blobId is cleared,
                    // and ciphertextSize falls back to 0 when media is null.
                    it.dao.put(
                        row.copy(
                            wirePayload = payload(
                                it, row,
                            ).copy(blobTransportId = tid, blobId = null, ciphertextSize = content.media?.size ?: 0L),
                        ),
                    )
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
                                deliveryState = "upload_failed", error = code,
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

}
