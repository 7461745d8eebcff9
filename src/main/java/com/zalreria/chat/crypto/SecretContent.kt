/*
 * Defines the allowed disappearing-message timers and their labels, computes when a message
 * expires, and checks a decoded payload against the ids it arrived with, throwing on the first
 * rule it breaks.
 */
package com.zalreria.chat.crypto

import java.util.UUID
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

internal val SECRET_TTLS = listOf(0, 5, 30, 60, 3_600, 86_400, 604_800)

fun secretTtlLabel(seconds: Int): String = when (seconds) {
    0 -> "关闭"; 5 -> "5 秒"; 30 -> "30 秒"; 60 -> "1 分钟"
    3600 -> "1 小时"; 86400 -> "1 天"; 604800 -> "1 周"; else -> "$seconds 秒"
}

/**
 * An expiry already set always wins; otherwise ttl 0 gives null, and ttl 30 with seenAt 1000 gives
 * 31000, in milliseconds.
 */
internal fun secretExpiry(ttl: Int, seenAt: Long, previous: Long?): Long? =
    previous ?: seenAt.takeIf { ttl > 0 }?.plus(ttl * 1_000L)

/**
 * The start and timer kinds pass once the shared id, ttl and kind checks hold.
 */
internal fun validateSecretContent(content: SecretContent, id: String, conversation: Long, sender: Long) {
    require(content.clientId == id && content.conversationId == conversation && content.senderId == sender)
    require(content.ttlSeconds in SECRET_TTLS)
    require(content.kind in setOf("text", "image", "voice", "sticker", "start", "delete", "timer"))
    when (content.kind) {
        "text" -> require(!content.text.isNullOrBlank() && content.text.length <= 4_000)
        "sticker" -> require(!content.stickerId.isNullOrBlank() && content.stickerId.length <= 128)
        "delete" -> require(content.targetIds.size in 1..100 && content.targetIds.all { runCatching { UUID.fromString(it) }.isSuccess })
        "image", "voice" -> {
            // mediaKey must decode through unb64 to exactly 32 bytes.
            require(content.mediaId != null && content.mediaId > 0 && content.mediaKey != null && content.mediaKey.unb64().size == 32)
            require(content.mimeType == if (content.kind == "image") "image/jpeg" else "audio/mp4")
            if (content.kind == "voice") require(content.durationMs != null && content.durationMs in 1..60_000)
        }
    }
}
