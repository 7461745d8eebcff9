package com.zalreria.chat.data.repository

import com.zalreria.chat.data.remote.ApiClient
import java.io.File

/**
 * Uploads and downloads media through the authenticated client.
 */
class MediaRepository(private val api: ApiClient) {

    /** Returns the URL of a media object. */
    fun url(id: Long): String = api.mediaUrl(id)

    suspend fun upload(conversationId: Long, prepared: PreparedMedia): Long =
        api.uploadMedia(conversationId, prepared.file, prepared.mimeType, prepared.durationMs)

    /**
     * Fetches a media object to [destination] through the authenticated client.
     */
    suspend fun download(id: Long, destination: File) {
        try {
            api.downloadMedia(id, destination)
        } catch (t: Throwable) {
            // Never leave a half-written file behind.
            destination.delete()
            // Any throwable, cancellation included, deletes the partial file first and is then
            // rethrown unchanged to the caller.
            throw t
        }
    }
}
