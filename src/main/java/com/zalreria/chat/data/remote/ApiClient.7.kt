/*
 * Wraps an injected Ktor HttpClient to call conversation endpoints: open a conversation with a
 * peer, mute or unmute one, delete one, and page through its messages. Each method sends one
 * request and calls ensureSuccess on the response before decoding any JSON body.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.ConversationDto
import com.zalreria.chat.data.remote.dto.MessageDto
import com.zalreria.chat.data.remote.dto.MuteRequest
import com.zalreria.chat.data.remote.dto.OpenConversationRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class ApiClient(
    private val httpClient: HttpClient
) {

    suspend fun openConversation(peerId: Long): ConversationDto {
        val response = httpClient.post("conversations") {
            contentType(ContentType.Application.Json)
            // Every conversation opened here is requested with the fixed kind "normal".
            setBody(OpenConversationRequest(peerId, "normal"))
        }
        response.ensureSuccess()
        // The declared return type picks the body decoding, here ConversationDto.
        return response.body()
    }

    suspend fun setMuted(conversationId: Long, muted: Boolean) {
        val response = httpClient.put("conversations/$conversationId/mute") {
            contentType(ContentType.Application.Json)
            setBody(MuteRequest(muted))
        }
        response.ensureSuccess()
    }

    suspend fun endSecretConversation(id: Long) {
        // Sends a DELETE with no body to the conversation's own path.
        val response = httpClient.delete("conversations/$id")
        response.ensureSuccess()
    }

    suspend fun messages(
        conversationId: Long,
        before: String? = null,
        after: String? = null,
        limit: Int = 50
    ): List<MessageDto> {
        val response = httpClient.get("conversations/$conversationId/messages") {
            // Null cursors add no query parameter, so messages(7) requests
            // conversations/7/messages?limit=50.
            before?.let { parameter("before", it) }
            after?.let { parameter("after", it) }
            // The limit is always sent and defaults to 50.
            parameter("limit", limit)
        }
        response.ensureSuccess()
        return response.body()
    }
}
