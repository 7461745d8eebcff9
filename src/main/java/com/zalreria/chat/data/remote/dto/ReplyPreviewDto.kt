package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Inline 被引用訊息快照。
 */
@Serializable
data class ReplyPreviewDto(
    val clientId: String,
    val senderId: Long,
    val kind: String,
    val text: String? = null,
    val recalled: Boolean = false,
    val sender: UserDto? = null,
)
