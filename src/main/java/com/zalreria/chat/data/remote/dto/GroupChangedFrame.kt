/*
 * ServerFrame variant serialized under the name group_changed, carrying only a conversation id.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("group_changed")
data class GroupChangedFrame(
    val conversationId: Long,
) : ServerFrame
