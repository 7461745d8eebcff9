/*
 * Wraps a Ktor HttpClient with requests for the user profile at the "me" path: fetching it,
 * renaming it, and uploading or removing its avatar. Each method sends one request, passes the
 * response to ensureSuccess, then decodes the body as a UserDto.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.UpdateProfileRequest
import com.zalreria.chat.data.remote.dto.UserDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.headersOf
import java.io.File

class ApiClient(
    private val httpClient: HttpClient,
) {
    /**
     * apply hands the response to ensureSuccess and then returns that same response, so body is
     * read only after the check has run.
     */
    suspend fun me(): UserDto =
        httpClient.get("me").apply { ensureSuccess(this) }.body()

    suspend fun updateProfile(displayName: String): UserDto =
        httpClient.patch("me") {
            // Marks the body as JSON; how UpdateProfileRequest is encoded depends on the client's
            // configuration.
            contentType(ContentType.Application.Json)
            setBody(UpdateProfileRequest(displayName))
        }.apply { ensureSuccess(this) }.body()

    /** PUT /me/avatar — uploads the file as a multipart/form-data field named "file". */
    suspend fun uploadAvatar(file: File): UserDto {
        // The file is read before the request is built, so a failure here happens before anything
        // is sent.
        val bytes = readUpload(file)
        return httpClient.put("me/avatar") {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // The part is always labeled image/jpeg with filename avatar.jpg, whatever
                        // the given file's name or format.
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
        }.apply { ensureSuccess(this) }.body()
    }

    /** DELETE /me/avatar — removes the current avatar, returns the updated [UserDto]. */
    suspend fun deleteAvatar(): UserDto =
        httpClient.delete("me/avatar").apply { ensureSuccess(this) }.body()
}
