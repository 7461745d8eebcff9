package com.zalreria.chat.data.remote

import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.dto.LoginRequest
import com.zalreria.chat.data.remote.dto.RegisterRequest
import com.zalreria.chat.data.remote.dto.TokenPair
import com.zalreria.chat.data.remote.dto.appJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first

class ApiClient(
    private val baseUrl: String,
    engine: HttpClientEngine,
    @PublishedApi internal val tokenStore: TokenStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Base URL with its leading "http" scheme prefix stripped.
    private val socketUrl: String = Regex("^http").replaceFirst(baseUrl.trimEnd('/'), "") + ""

    val httpClient: HttpClient = HttpClient(engine) {
        install(ContentNegotiation) { json(appJson) }
        install(WebSockets)
        install(Auth) {
            bearer {
                loadTokens {
                    val access = tokenStore.accessToken.first() ?: return@loadTokens null
                    val refresh = tokenStore.refreshToken.first() ?: return@loadTokens null
                    BearerTokens(access, refresh)
                }
                refreshTokens {
                    val access = tokenStore.accessToken.first() ?: return@refreshTokens null
                    val refresh = tokenStore.refreshToken.first() ?: return@refreshTokens null
                    BearerTokens(access, refresh)
                }
            }
        }
        defaultRequest {
            url(baseUrl.trimEnd('/') + "/")
            headers.append("X-Chat-Capabilities", "groups-v1")
        }
    }

    companion object {
        const val PAGE_SIZE = 50
    }

    // ---- Auth (the bearer flow handles the header on the rest) ----------------------------

    suspend fun register(username: String, password: String): TokenPair {
        val response = httpClient.post("auth/register") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(RegisterRequest(username, password))
        }
        response.ensureSuccess()
        return response.body()
    }

    suspend fun login(username: String, password: String): TokenPair {
        val response = httpClient.post("auth/login") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(username, password))
        }
        response.ensureSuccess()
        return response.body()
    }

    suspend fun logout() {
        val response = httpClient.post("auth/logout")
        response.ensureSuccess()
    }
}
