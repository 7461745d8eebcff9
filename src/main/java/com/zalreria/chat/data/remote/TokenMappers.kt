/*
 * Converts the server's TokenPair into the stored AuthTokens, and stored tokens into Ktor's
 * BearerTokens.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.local.AuthTokens
import com.zalreria.chat.data.remote.dto.TokenPair
import io.ktor.client.plugins.auth.providers.BearerTokens

fun TokenPair.toTokens(): AuthTokens = AuthTokens(accessToken, refreshToken)

fun AuthTokens.toBearer(): BearerTokens = BearerTokens(accessToken, refreshToken)
