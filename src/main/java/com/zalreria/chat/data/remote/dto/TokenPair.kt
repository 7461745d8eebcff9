/*
 * Pairs an access token with a refresh token for kotlinx serialization.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(val accessToken: String, val refreshToken: String)
