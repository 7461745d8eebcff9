package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server → client: a message arrived. */
@Serializable
@SerialName("message")
data class MessageFrame(
    val clientId: String,
    val conversationId: Long,
    val senderId: Long,
    val sentAt: Long,
    val kind: String? = null,
    val text: String? = null,
    val mediaId: Long? = null,
    val replyToId: String? = null,
    val durationMs: Long? = null,
    val replyTo: ReplyPreviewDto? = null,
    val stickerId: String? = null,
    val recipientId: Long? = null,
    val envelopeType: String? = null,
    val ciphertext: String? = null,
    val sender: UserDto? = null,
) : ServerFrame
