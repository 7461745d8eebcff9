/*
 * ClientFrame subtype tagged "read" when serialized polymorphically, carrying a conversation id
 * and clientId.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("read")
data class ReadFrame(
    val conversationId: Long,
    val clientId: String,
) : ClientFrame
