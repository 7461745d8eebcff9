/*
 * Wire model of a conversation decoded with kotlinx.serialization; a non-null endedAt marks it as
 * finished, and group is filled only for group conversations.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * id, type, muted and createdAt have no defaults, so decoding needs them in the payload, while
 * fields with defaults may be left out.
 */
@Serializable
data class ConversationDto(
    val id: Long,
    val type: String,
    val peer: UserDto?,
    val muted: Boolean,
    val peerLastReadClientId: String? = null,
    val lastMessage: MessageDto? = null,
    val unreadCount: Long = 0,

    val createdAt: Long,
    /** Estado de presencia del peer. */
    val peerOnline: Boolean = false,
    val peerLastSeenAt: Long? = null,

    /**
     * Si no-null, la conversación fue finalizada.
     */
    val endedAt: Long? = null,

    /**
     * Datos del grupo, si los hay.
     */
    val group: GroupSummaryDto? = null
)
