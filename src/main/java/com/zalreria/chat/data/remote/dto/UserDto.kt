/*
 * Serializable user record; avatarVersion decodes as null when the field is missing from input.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Long,
    val username: String,
    val displayName: String,
    val avatarVersion: String? = null,
)
