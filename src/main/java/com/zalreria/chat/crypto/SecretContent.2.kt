package com.zalreria.chat.crypto

import kotlinx.serialization.Serializable

/**
 * Содержимое секретного сообщения.
 */
@Serializable
data class SecretContent(
    val kind: String,
    val clientId: String,
    val conversationId: Long,
    val senderId: Long,
    val createdAt: Long,
    val text: String? = null,
    val replyToId: String? = null,
    val ttlSeconds: Int = 0,
    val targetIds: List<String> = emptyList(),
    val mediaId: Long? = null,
    val mediaKey: String? = null,
    val mimeType: String? = null,
    val durationMs: Long? = null,
    val stickerId: String? = null,
)
