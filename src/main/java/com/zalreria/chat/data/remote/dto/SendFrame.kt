/*
 * Defines the outgoing frame that posts one message to a conversation, encoded with
 * kotlinx.serialization as a subtype of ClientFrame.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded as a ClientFrame, this frame's type tag is "send". Only clientId and conversationId
 * are required; every other field defaults to null.
 */
@Serializable
@SerialName("send")
data class SendFrame(
    val clientId: String,
    val conversationId: Long,
    val kind: String? = null,
    val text: String? = null,
    val mediaId: Long? = null,
    val replyToId: String? = null,
    val stickerId: String? = null,
    val recipientId: Long? = null,
    val envelopeType: String? = null,
    val ciphertext: String? = null,
) : ClientFrame
