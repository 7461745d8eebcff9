/*
 * Serializable key bundle for one user; kyberPreKey reuses SignedPreKeyDto, and preKey may be
 * null.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PreKeyBundleDto(
    val userId: Long,
    val registrationId: Long,
    val identityKey: String,
    val signedPreKey: SignedPreKeyDto,
    val kyberPreKey: SignedPreKeyDto,
    val preKey: PreKeyDto?
)
