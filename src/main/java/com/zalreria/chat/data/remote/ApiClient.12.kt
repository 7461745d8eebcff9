/*
 * Refreshes bearer tokens for the Ktor Auth plugin and sends JSON POSTs that bypass it. refresh
 * posts the old refresh token to auth/refresh, saves the returned pair in tokenStore, then gives
 * the plugin bearer tokens, or returns null on failure. withoutAuth posts through the owned
 * httpClient with a marker that keeps the Auth plugin out.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.dto.RefreshRequest
import com.zalreria.chat.data.remote.dto.TokenPair
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.AuthCircuitBreaker
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient internal constructor(
    internal val tokenStore: TokenStore,
    private val httpClient: HttpClient,
) {

    /* ── auth ───────────────────────────────────────────────────────────── */

    internal suspend fun RefreshTokensParams.refresh(): BearerTokens? {
        // With no earlier refresh token there is nothing to exchange, so this returns null before
        // any network call.
        val oldRefreshToken = oldTokens?.refreshToken ?: return null
        val response = client.post("auth/refresh") {
            // Keeps a 401 on this call from starting another refresh.
            markAsRefreshTokenRequest()
            contentType(ContentType.Application.Json)
            setBody(RefreshRequest(oldRefreshToken))
        }
        if (!response.status.isSuccess()) {
            // A rejected refresh token means the session is gone for good.
            if (response.status == HttpStatusCode.Unauthorized) tokenStore.clear()
            // Non-401 failures return null but keep stored tokens.
            return null
        }
        // The pair is saved before conversion, so storage matches the tokens handed back.
        return response.body<TokenPair>()
            .toTokens()
            .also { tokenStore.save(it) }
            .toBearer()
    }

    /** POST without the bearer handler. */
    private suspend inline fun <reified T> withoutAuth(path: String, body: T): HttpResponse =
        httpClient.post(path) {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    /** Marks the request so the Auth plugin does not touch it. */
    private fun HttpRequestBuilder.skipAuth() {
        attributes.put(AuthCircuitBreaker, Unit)
    }

    companion object
}
