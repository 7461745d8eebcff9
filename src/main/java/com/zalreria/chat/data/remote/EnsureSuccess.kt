/*
 * Turns a non-2xx response into ApiException: the server's error code and message when the body
 * is an ErrorResponse, else http_<status> with the body text. Called in two forms.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.ErrorResponse
import com.zalreria.chat.data.remote.dto.appJson
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

suspend fun HttpResponse.ensureSuccess() {
    if (status.isSuccess()) return
    throw apiException(status.value, bodyAsText())
}

@JvmName("ensureSuccessOf")
suspend fun ensureSuccess(response: HttpResponse) = response.ensureSuccess()

internal fun apiException(status: Int, text: String): ApiException {
    val error = runCatching { appJson.decodeFromString<ErrorResponse>(text) }.getOrNull()
    return if (error != null) ApiException(status, error.error, error.message)
    else ApiException(status, "http_$status", text)
}
