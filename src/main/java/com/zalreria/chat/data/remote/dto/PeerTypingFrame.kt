package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server frame: someone is typing. */
@Serializable
@SerialName("typing")
data class PeerTypingFrame(
    val conversationId: Long,
    val userId: Long,
) : ServerFrame
