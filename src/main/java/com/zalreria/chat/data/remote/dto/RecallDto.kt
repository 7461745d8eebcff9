/*
 * Serializable record pairing a clientId with a Long recalledAt value.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RecallDto(
    val clientId: String,
    val recalledAt: Long,
)
