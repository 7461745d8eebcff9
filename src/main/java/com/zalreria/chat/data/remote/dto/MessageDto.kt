/*
 * Carries one chat message as a kotlinx.serialization record; only clientId through kind are
 * required, and every other field may be omitted.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, null-defaulted fields become null when missing on decode and are
 * left out on encode.
 */
@Serializable
data class MessageDto(
    val clientId: String,
    val conversationId: Long,
    val senderId: Long,
    val sentAt: Long,
    val kind: String,
    val text: String? = null,
    val mediaId: Long? = null,
    val replyToId: String? = null,
    val durationMs: Long? = null,
    val recalledAt: Long? = null,
    val replyTo: ReplyPreviewDto? = null,
    // 贴纸标识。
    val stickerId: String? = null,
    val sender: UserDto? = null,
)
