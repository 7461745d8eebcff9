/*
 * Compact group metadata that Conversation uses to mark and title groups.
 */
package com.zalreria.chat.data.model

data class GroupSummary(
    val title: String,
    val ownerId: Long,
    val avatarVersion: String?,
    val memberCount: Int
)
