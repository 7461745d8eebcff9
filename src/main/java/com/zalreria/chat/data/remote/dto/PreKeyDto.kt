/*
 * Serializable record pairing a numeric key id with its public key text.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
data class PreKeyDto(
    val keyId: Long,
    val publicKey: String,
)
