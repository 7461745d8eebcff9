/*
 * Delegates Ktor's bearer-token refresh to refresh() on the given params and returns its tokens.
 */
package com.zalreria.chat.data.remote

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

internal suspend fun ApiClient.refreshTokens(params: RefreshTokensParams): BearerTokens? = params.refresh()
