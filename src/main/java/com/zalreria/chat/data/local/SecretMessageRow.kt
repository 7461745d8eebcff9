/*
 * Holds one stored message of a secret conversation, with its body kept as raw bytes.
 */
package com.zalreria.chat.data.local

/**
 * A new row defaults to status "sent", unread, zero ttlSeconds and no expiresAt.
 */
data class SecretMessageRow(val clientId: String, val conversationId: Long, val senderId: Long, val kind: String, val text: ByteArray, val createdAt: Long, val orderNo: Long, val sentAt: Long? = null, val status: String = "sent", val read: Boolean = false, val ttlSeconds: Int = 0, val expiresAt: Long? = null, val localMediaPath: String? = null, val error: String? = null)
