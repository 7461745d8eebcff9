/*
 * Server frame, serialized under the name conversation_ended, reporting which conversation ended
 * and when.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("conversation_ended")
data class ConversationEndedFrame(
    val conversationId: Long,
    val endedAt: Long,
) : ServerFrame
