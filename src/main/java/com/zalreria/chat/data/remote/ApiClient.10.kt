/*
 * Wraps a Ktor HttpClient with suspend calls that fetch or delete stickers and manage the
 * favorite-sticker list. Each call sends one request to a relative path and passes the response to
 * ensureSuccess. Only after that does it decode a body, so callers get a DTO or an id list rather
 * than a raw response.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.FavoriteStickerRequest
import com.zalreria.chat.data.remote.dto.FavoriteStickersDto
import com.zalreria.chat.data.remote.dto.StickerDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File

class ApiClient(
    private val httpClient: HttpClient,
) {
    suspend fun sticker(id: String): StickerDto {
        val response = httpClient.get({ url("stickers/$id") })
        ensureSuccess(response)
        return response.call.body<StickerDto>()
    }

    suspend fun deleteSticker(id: String) {
        val response = httpClient.delete({ url("stickers/$id") })
        ensureSuccess(response)
    }

    suspend fun favoriteStickers(): List<String> {
        val response = httpClient.get({ url("stickers/favorites") })
        ensureSuccess(response)
        // The favorites endpoint answers with a wrapper object, and only its stickerIds list is
        // returned.
        return response.call.body<FavoriteStickersDto>().stickerIds
    }

    suspend fun addFavoriteSticker(id: String) {
        val request = httpClient.post {
            url("stickers/favorites")
            // Declaring JSON lets the client serialize the FavoriteStickerRequest object as the
            // request body.
            contentType(ContentType.Application.Json)
            setBody(FavoriteStickerRequest(id))
        }
        ensureSuccess(request)
    }

    /**
     * Delegates to uploadSticker with the favorites upload path and passes the file through
     * unchanged.
     */
    suspend fun uploadFavoriteSticker(webp: File): StickerDto =
        uploadSticker("stickers/favorites/upload", webp)

    suspend fun removeFavoriteSticker(id: String) {
        val response = httpClient.delete({ url("stickers/favorites/$id") })
        ensureSuccess(response)
    }
}
