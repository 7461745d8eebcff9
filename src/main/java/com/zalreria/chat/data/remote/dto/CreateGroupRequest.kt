/*
 * Serializable request body that creates a group from a title and member ids.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupRequest(
    val title: String,
    val memberIds: List<Long>,
)
