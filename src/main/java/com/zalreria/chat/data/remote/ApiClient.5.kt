/*
 * Wraps group and key endpoints as suspend calls on the injected HttpClient. Each method sends one
 * request to a relative path and passes the response to ensureSuccess. Only after that check does
 * it decode a body, where one is returned. Only the avatar URL builder reads baseUrl, and it sends
 * no request.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.GroupDto
import com.zalreria.chat.data.remote.dto.PutKeysRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.headersOf
import java.io.File

/**
 * baseUrl is used only by groupAvatarUrl, where trimEnd('/') prevents a double slash; for example,
 * baseUrl "h/api/", id 5 and version "3" give "h/api/groups/5/avatar?v=3".
 */
class ApiClient(
    private val baseUrl: String,
    private val httpClient: HttpClient,
) {
    // --- Gruppé: kilépés/feloszlatás --------------------------------------

    /** POST /groups/&#123;id&#125;/dissolve */
    suspend fun dissolveGroup(id: Long) {
        val response = httpClient.post("groups/$id/dissolve")
        // The dissolve call returns no body, so only the status check matters here.
        ensureSuccess(response)
    }

    // --- Gruppé: borítókép ---------------------------------------------------

    /** A gruppé borítójának URL-je, a `version` értékkel `v` query paraméterként. */
    fun groupAvatarUrl(id: Long, version: String): String =
        "${baseUrl.trimEnd('/')}/groups/$id/avatar?v=$version"

    /** PUT /groups/&#123;id&#125;/avatar (multipart) — feltöltés JPEG-ként. */
    suspend fun uploadGroupAvatar(id: Long, file: File): GroupDto {
        // The file is read fully before the request starts.
        val bytes = readUpload(file)
        val response = httpClient.put("groups/$id/avatar") {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // The part is always labelled image/jpeg and named avatar.jpg, whatever
                        // the file's actual type or name.
                        append(
                            "file",
                            bytes,
                            headersOf(
                                HttpHeaders.ContentType to listOf("image/jpeg"),
                                HttpHeaders.ContentDisposition to listOf("filename=\"avatar.jpg\""),
                            ),
                        )
                    },
                ),
            )
        }
        ensureSuccess(response)
        // The body is decoded as GroupDto only after ensureSuccess has run.
        return response.body()
    }

    /** DELETE /groups/&#123;id&#125;/avatar */
    suspend fun deleteGroupAvatar(id: Long): GroupDto {
        val response = httpClient.delete("groups/$id/avatar")
        ensureSuccess(response)
        return response.body()
    }

    /** PUT /keys — JSON törzzsel. */
    suspend fun putKeys(request: PutKeysRequest) {
        val response = httpClient.put("keys") {
            // The JSON content type tells the client how to serialize the request object passed to
            // setBody.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        ensureSuccess(response)
    }
}
