package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Typing indicator for a conversation. */
@Serializable
@SerialName("typing")
data class TypingFrame(val conversationId: Long) : ClientFrame
