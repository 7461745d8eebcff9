package com.zalreria.chat.data.model

/** Event about a change to a group conversation. */
data class GroupEvent(
    val conversationId: Long,
    val removed: Boolean = false
)
