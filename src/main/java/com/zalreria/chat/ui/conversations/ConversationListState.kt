package com.zalreria.chat.ui.conversations

import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.Presence
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.remote.ConnectionState

/**
 * The defaults describe the first screen: still loading, with no conversations, no error, and
 * disconnected.
 */
data class ConversationListState(
    val conversations: List<Conversation> = emptyList(),
    val loading: Boolean = true,
    val loadError: String? = null,
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
    /** Ids of the conversations whose peer is typing. */
    val typing: Set<Long> = emptySet(),
    /** Failure of a row action (mute, ending a secret chat), shown once. */
    val actionError: String? = null,
    /** The signed-in user, once loaded. */
    val me: User? = null,
)

/**
 * A freshly [loaded] list with the peers' presence taken from [live] where that presence arrived
 * after frame [since], i.e. while the list was being fetched and so is newer than the server's.
 */
fun withLivePresence(
    loaded: List<Conversation>,
    live: Map<Long, Pair<Presence, Int>>,
    since: Int,
): List<Conversation> = loaded.map { conversation ->
    val (presence, frame) = conversation.peer?.let { live[it.id] } ?: return@map conversation
    if (frame > since) conversation.copy(peerPresence = presence) else conversation
}
