/*
 * Serializable request body that carries only the new display name for a profile update.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(val displayName: String)
