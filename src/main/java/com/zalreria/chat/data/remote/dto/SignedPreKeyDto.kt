/*
 * Serializable record carrying a signed pre-key's numeric id, public key and signature strings.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignedPreKeyDto(val keyId: Long, val publicKey: String, val signature: String)
