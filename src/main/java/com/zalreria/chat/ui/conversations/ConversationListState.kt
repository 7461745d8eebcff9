package com.zalreria.chat.ui.conversations

import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.remote.ConnectionState

/**
 * The defaults describe the first screen: still loading, with no conversations, no error, and
 * disconnected.
 */
data class ConversationListState(
    val conversations: List<Conversation> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
)
