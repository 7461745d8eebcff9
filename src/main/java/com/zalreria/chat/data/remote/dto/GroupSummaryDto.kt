/*
 * Serializable group summary in which only avatarVersion may be null.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupSummaryDto(
    val title: String,
    val ownerId: Long,
    val avatarVersion: String?,
    val memberCount: Int,
)
