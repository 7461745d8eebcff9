/*
 * Immutable snapshot of the group chat screen, holding group details, loaded items, paging and
 * error flags, typing member ids and connection status.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.GroupInfo
import com.zalreria.chat.data.remote.ConnectionState
import com.zalreria.chat.ui.chat.ChatItem

/** State for the group chat screen. */
data class GroupChatState(
    val group: GroupInfo? = null,
    val items: List<ChatItem> = emptyList(),
    val muted: Boolean = false,
    val loading: Boolean = true,
    // Paging towards older messages; reachedStart once nothing older is left.
    val loadingOlder: Boolean = false,
    val reachedStart: Boolean = false,
    val error: String? = null,
    val olderError: String? = null,
    val notice: String? = null,
    val left: Boolean = false,
    val dissolved: Boolean = false,
    val typers: Set<Long> = emptySet(),
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
) {
    /**
     * Sending needs a loaded group that was neither left nor dissolved; muted, loading and
     * connection do not block it.
     */
    val canSend: Boolean
        get() = group != null && !left && !dissolved

    /**
     * A null group yields an empty member list, while the typer ids are still passed on.
     */
    val typingText: String?
        get() = groupTypingText(group?.members ?: emptyList(), typers)
}
