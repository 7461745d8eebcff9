package com.zalreria.chat.background

import com.zalreria.chat.data.model.User

/**
 * A conversation, with its optional peer and whether it is secret.
 */
data class ChatTarget(
    val conversationId: Long,
    val peer: User? = null,
    val secret: Boolean = false
)
