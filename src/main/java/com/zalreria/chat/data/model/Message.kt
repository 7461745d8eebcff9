/*
 * Immutable value for one displayed message, with reply preview, sticker, secret flag and sender
 * optional.
 */
package com.zalreria.chat.data.model

/** One chat message as shown in the message list. */
data class Message(
    val clientId: String,
    val conversationId: Long,
    val senderId: Long,
    val sentAt: Long,
    val kind: MessageKind,
    val text: String?,
    val mediaId: Long?,
    val replyToId: String?,
    val durationMs: Long?,
    val recalledAt: Long?,
    val replyTo: ReplyPreview? = null,
    val stickerId: String? = null,
    val secret: Boolean = false,
    val sender: User? = null,
) {
    /**
     * Derived on each read, so it can never disagree with recalledAt.
     */
    val recalled: Boolean get() = recalledAt != null
}
