/*
 * Wraps group endpoints of a remote HTTP API around an injected Ktor HttpClient. Each suspend
 * method sends one request built from a group id and runs ensureSuccess on the response, and
 * rename and invite then read the body as a GroupDto.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.GroupDto
import com.zalreria.chat.data.remote.dto.InviteGroupMembersRequest
import com.zalreria.chat.data.remote.dto.RenameGroupRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ApiClient(
    private val httpClient: HttpClient,
) {

    // ── Groups ────────────────────────────────────────────────────────────

    /** Renames a group. */
    suspend fun renameGroup(id: Long, title: String): GroupDto {
        val response = httpClient.patch("groups/$id") {
            // The JSON content type is set before setBody, so the request object is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(RenameGroupRequest(title))
        }
        // ensureSuccess runs before body(), so the GroupDto is read only after that check.
        response.ensureSuccess()
        return response.body()
    }

    /** Adds members to a group. */
    suspend fun inviteGroupMembers(id: Long, memberIds: List<Long>): GroupDto {
        val response = httpClient.post("groups/$id/members") {
            contentType(ContentType.Application.Json)
            setBody(InviteGroupMembersRequest(memberIds))
        }
        response.ensureSuccess()
        return response.body()
    }

    /** Removes a member from a group. */
    suspend fun removeGroupMember(id: Long, userId: Long) {
        // Both ids travel in the path, so this request sends no body and returns nothing.
        httpClient.delete("groups/$id/members/$userId").ensureSuccess()
    }

    /** Leaves a group. */
    suspend fun leaveGroup(id: Long) {
        // Only the group id is sent, and the request carries no user id.
        httpClient.post("groups/$id/leave").ensureSuccess()
    }

}
