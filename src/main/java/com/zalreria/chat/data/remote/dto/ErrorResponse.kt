/*
 * Serializable error payload with required error and message strings, without a clientId.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: String, val message: String)
