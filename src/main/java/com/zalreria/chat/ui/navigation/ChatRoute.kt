/*
 * Serializable navigation argument for a one-to-one chat that stores the conversation id and the
 * peer's fields flat. The secret flag defaults to false.
 */
package com.zalreria.chat.ui.navigation

import com.zalreria.chat.data.model.User
import kotlinx.serialization.Serializable

@Serializable
data class ChatRoute(
    val conversationId: Long,
    val peerId: Long,
    val peerUsername: String,
    val peerDisplayName: String,
    val peerAvatarVersion: String?,
    val secret: Boolean = false,
) {
    /**
     * Builds a new User from the stored fields on every read.
     */
    val peer: User
        get() = User(
            peerId,
            peerUsername,
            peerDisplayName,
            peerAvatarVersion,
        )
}
