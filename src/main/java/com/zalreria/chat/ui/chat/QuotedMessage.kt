package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.MessageKind

/**
 * 回复气泡中展示的被引用消息摘要。
 *
 * 目标消息已找不到时 [deleted] 为 true。
 */
data class QuotedMessage(
    val clientId: String,
    val fromPeer: Boolean,
    val kind: MessageKind,
    val text: String?,
    val recalled: Boolean,
    val deleted: Boolean = false,
    val senderName: String? = null,
)
