/*
 * Compact snapshot of one message; sender is null unless the caller supplies it.
 */
package com.zalreria.chat.data.model

data class ReplyPreview(
    val clientId: String,
    val senderId: Long,
    val kind: MessageKind,
    val text: String?,
    val recalled: Boolean,
    val sender: User? = null,
)
