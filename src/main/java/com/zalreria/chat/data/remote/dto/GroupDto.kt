/*
 * Serializable group record holding title, owner, creation and optional end times, avatar version
 * and members.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupDto(
    val id: Long,
    val title: String,
    val ownerId: Long,
    val avatarVersion: String?,
    val createdAt: Long,
    val endedAt: Long?,
    val members: List<UserDto>,
)
