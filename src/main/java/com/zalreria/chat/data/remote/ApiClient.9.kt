/*
 * Calls the sticker pack endpoints through one injected Ktor HttpClient and turns each reply into
 * DTOs. Every method sends a single request, passes the response to ensureSuccess, and only then
 * reads the body, so decoding always follows the status check.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.StickerDto
import com.zalreria.chat.data.remote.dto.StickerPackDto
import com.zalreria.chat.data.remote.dto.StickerPackTitleRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File

/**
 * Holds no state beyond the injected client, so calls are independent and can run in any order.
 */
class ApiClient(
    private val httpClient: HttpClient,
) {
    /** GET /stickers/packs/{id} → fetch a pack. */
    suspend fun stickerPack(id: String): StickerPackDto {
        // The id goes into the path as given, so id "42" requests "stickers/packs/42"; the path
        // names no host, which comes from the client's setup.
        val response = httpClient.get("stickers/packs/$id")
        response.ensureSuccess()
        return response.body()
    }

    /** PATCH /stickers/packs/{id} → rename a pack. */
    suspend fun renameStickerPack(id: String, title: String): StickerPackDto {
        val response = httpClient.patch("stickers/packs/$id") {
            // The JSON content type lets the client's serializer encode the title request object
            // as the body.
            contentType(ContentType.Application.Json)
            setBody(StickerPackTitleRequest(title))
        }
        response.ensureSuccess()
        return response.body()
    }

    /** DELETE /stickers/packs/{id} → remove a pack. */
    suspend fun removeStickerPack(id: String) {
        // No body is read, so only the status check decides the outcome.
        httpClient.delete("stickers/packs/$id").ensureSuccess()
    }

    /** POST /stickers/packs/{id}/install → install a pack. */
    suspend fun installStickerPack(id: String): StickerPackDto {
        // Sent with no request body; the pack returned in the response is decoded after the status
        // check.
        val response = httpClient.post("stickers/packs/$id/install")
        response.ensureSuccess()
        return response.body()
    }

    /** POST /stickers/packs/{packId}/stickers → upload one WEBP sticker to a pack. */
    suspend fun addSticker(packId: String, webp: File): StickerDto =
        uploadSticker("stickers/packs/$packId/stickers", webp)
}
