/*
 * Immutable record of a message the current user is sending, carrying its content alongside send
 * status, error code, retry, upload and server flags; since every field is read-only, a state
 * change needs a new instance, such as a data-class copy.
 */
package com.zalreria.chat.data.model

/**
 * A message the current user is sending, together with its send [status].
 */
data class OutgoingMessage(
    val clientId: String,
    val conversationId: Long,
    val text: String?,
    val createdAt: Long,
    val status: SendStatus,
    val sentAt: Long? = null,
    val errorCode: String? = null,
    val retryOnReconnect: Boolean = false,
    /** True when the message may already have reached the server. */
    val maybeOnServer: Boolean = false,
    /** Message type, defaulting to text. */
    val kind: MessageKind = MessageKind.TEXT,
    /** Uploaded attachment to bind. */
    val mediaId: Long? = null,
    /** Device-local path of the attachment. */
    val localMediaPath: String? = null,
    val durationMs: Long? = null,
    /** Attachment upload in flight. */
    val uploading: Boolean = false,
    val replyToId: String? = null,
    val recalledAt: Long? = null,
    val stickerId: String? = null,
) {
    /**
     * NETWORK_ERROR is a compile-time constant for errorCode that marks failures at the transport
     * level.
     */
    companion object {
        /** Error code for a transport-level failure. */
        const val NETWORK_ERROR = "network"
    }
}
