/*
 * Wraps one Ktor HttpClient so callers get the key-exchange and conversation requests as
 * suspending functions returning typed DTOs, with all paths given as relative strings.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.AddPreKeysRequest
import com.zalreria.chat.data.remote.dto.ConversationDto
import com.zalreria.chat.data.remote.dto.OpenConversationRequest
import com.zalreria.chat.data.remote.dto.PreKeyBundleDto
import com.zalreria.chat.data.remote.dto.PreKeyCountDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Suspending HTTP calls that upload pre-keys, read the pre-key count, fetch a peer's key
// bundle and open a secret conversation. Every response goes through ensureSuccess before
// its body is read.
class ApiClient(
    private val httpClient: HttpClient,
) {

    // ── E2E endpoints ─────────────────────────────────────────────────────────────────────────

    suspend fun addPreKeys(request: AddPreKeysRequest) {
        val response = httpClient.post("keys/prekeys") {
            // The JSON content type is set before setBody so the client's content negotiation
            // knows to serialize the request as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // There is no return value, so the upload counts as accepted only when ensureSuccess
        // returns without throwing.
        ensureSuccess(response)
    }

    suspend fun preKeyCount(): Long {
        val response = httpClient.get("keys/count")
        ensureSuccess(response)
        // Only the count field is returned, so callers never see PreKeyCountDto itself.
        return response.body<PreKeyCountDto>().count
    }

    suspend fun keys(peerId: Long): PreKeyBundleDto {
        // peerId is placed straight into the path, so peer 42 requests keys/42.
        val response = httpClient.get("keys/$peerId")
        ensureSuccess(response)
        // The body is decoded as PreKeyBundleDto, the type inferred from the declared return type.
        return response.body()
    }

    suspend fun openSecretConversation(peerId: Long): ConversationDto {
        val response = httpClient.post("conversations") {
            contentType(ContentType.Application.Json)
            // kind is always "secret", so this call opens no other kind of conversation.
            setBody(OpenConversationRequest(peerId = peerId, kind = "secret"))
        }
        ensureSuccess(response)
        return response.body()
    }
}
