/*
 * Gives the token store's current entry as bearer tokens, or null when it has none.
 */
package com.zalreria.chat.data.remote

import io.ktor.client.plugins.auth.providers.BearerTokens

internal suspend fun ApiClient.currentBearerTokens(): BearerTokens? = tokenStore.current()?.toBearer()
