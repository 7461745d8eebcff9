/*
 * Models one inbox entry and derives its display values. A set group makes it a group. The title
 * falls back from the group title to the peer's name to an empty string. Whether a message is mine
 * depends on myId in groups and on the peer's id in DMs. Activity time prefers local activity,
 * then the last message, then creation time.
 */
package com.zalreria.chat.data.model

/** A DM or a group conversation in the inbox. */
data class Conversation(
    val id: Long,
    val secret: Boolean,
    /** The other participant, if any. */
    val peer: User?,
    val muted: Boolean,
    /** Peer's read cursor. */
    val peerLastReadClientId: String?,
    val lastMessage: Message?,
    val unreadCount: Long,
    val createdAt: Long,
    val peerPresence: Presence = Presence(userId = peer?.id ?: 0L, online = false, lastSeenAt = null),
    val endedAt: Long? = null,
    /** Locally known preview text. */
    val localPreview: String? = null,
    val localActivityAt: Long? = null,
    /** Member metadata when this conversation is a group. */
    val group: GroupSummary? = null,
    /** My user id, used in groups to tell my messages apart. */
    val myId: Long? = null
) {
    /**
     * This flag decides how isMine works. A group with a null myId counts no message as mine, and
     * a DM with no peer counts every message as mine. For example, in a DM with peer id 5, a
     * message from sender 7 is mine.
     */
    val isGroup: Boolean get() = group != null

    /** Group title, or the other participant's name for DMs. */
    val title: String get() = group?.title ?: peer?.displayName ?: ""

    /** Whether [message] was sent by me (for DMs: not from the peer). */
    fun isMine(message: Message): Boolean =
        if (isGroup) myId != null && message.senderId == myId
        else peer == null || message.senderId != peer.id

    /** Time of the most recent activity. */
    val lastActivityAt: Long
        get() = localActivityAt ?: lastMessage?.sentAt ?: createdAt
}
