package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.RecallDto
import com.zalreria.chat.data.remote.dto.StickerPackDto
import com.zalreria.chat.data.remote.dto.StickerPackTitleRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.websocket.DefaultWebSocketSession

class ApiClient(
    private val baseUrl: String,
    private val socketUrl: String,
    private val httpClient: HttpClient,
) {

    suspend fun recalls(conversationId: Long, after: String?): List<RecallDto> {
        val response = httpClient.get("conversations/$conversationId/recalls") {
            parameter("after", after)
        }
        response.ensureSuccess()
        return response.body()
    }

    suspend fun deleteMessage(clientId: String) {
        httpClient.delete("messages/$clientId").ensureSuccess()
    }

    suspend fun openSocket(background: Boolean = false): DefaultWebSocketSession =
        httpClient.webSocketSession(
            if (background) "$socketUrl?background=1" else socketUrl
        )

    fun mediaUrl(id: Long): String = "${baseUrl.trimEnd(*charArrayOf())}/media/$id"

    fun stickerFileUrl(id: String): String = "${baseUrl.trimEnd(*charArrayOf())}/stickers/$id/file"

    // --- Stickers ---

    suspend fun stickerPacks(): List<StickerPackDto> {
        val response = httpClient.get("stickers/packs")
        response.ensureSuccess()
        return response.body()
    }

    suspend fun createStickerPack(title: String): StickerPackDto {
        val response = httpClient.post("stickers/packs") {
            contentType(ContentType.Application.Json)
            setBody(StickerPackTitleRequest(title))
        }
        response.ensureSuccess()
        return response.body()
    }

}
