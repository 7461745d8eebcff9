/*
 * Serializable request body holding a registration id, an identity key, and signed and Kyber
 * pre-keys.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PutKeysRequest(
    val registrationId: Long,
    val identityKey: String,
    val signedPreKey: SignedPreKeyDto,
    val kyberPreKey: SignedPreKeyDto,
)
