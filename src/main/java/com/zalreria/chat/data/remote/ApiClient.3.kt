/*
 * Calls the chat backend's user, conversation and group endpoints through an injected Ktor
 * HttpClient. Request paths are relative, so their destination depends on how that client is set
 * up, while baseUrl is used only for avatar links.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.ConversationDto
import com.zalreria.chat.data.remote.dto.CreateGroupRequest
import com.zalreria.chat.data.remote.dto.GroupDto
import com.zalreria.chat.data.remote.dto.UserDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Builds avatar URLs and runs the suspend calls that fetch users, conversations
// and groups and create a group over HTTP. Each response is checked with
// ensureSuccess before its body is read.
class ApiClient(
    private val baseUrl: String,
    private val httpClient: HttpClient,
) {
    /**
     * trimEnd removes trailing slashes so the path joins with exactly one, e.g. base "b/", id 7,
     * version "3" gives "b/users/7/avatar?v=3".
     */
    fun avatarUrl(userId: Long, version: String): String =
        "${baseUrl.trimEnd('/')}/users/$userId/avatar?v=$version"

    suspend fun searchUsers(query: String): List<UserDto> {
        val response = httpClient.get("users") {
            // Ktor URL-encodes the query value, and an empty query is still sent.
            parameter("query", query)
        }
        response.ensureSuccess()
        // body() takes its target type from the return type, so the JSON must decode as a list of
        // UserDto.
        return response.body()
    }

    suspend fun conversations(): List<ConversationDto> {
        val response = httpClient.get("conversations")
        response.ensureSuccess()
        return response.body()
    }

    suspend fun group(id: Long): GroupDto {
        val response = httpClient.get("groups/$id")
        response.ensureSuccess()
        return response.body()
    }

    suspend fun createGroup(title: String, memberIds: List<Long>): GroupDto {
        val response = httpClient.post("groups") {
            contentType(ContentType.Application.Json)
            // The JSON content type set above lets a content-negotiation converter installed on
            // the client serialize this request object.
            setBody(CreateGroupRequest(title = title, memberIds = memberIds))
        }
        response.ensureSuccess()
        return response.body()
    }

}
