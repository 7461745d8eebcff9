/*
 * JSON request body holding a refresh token, serialized with kotlinx.serialization.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
