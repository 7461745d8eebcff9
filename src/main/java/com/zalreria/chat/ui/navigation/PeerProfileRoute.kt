/*
 * Serializable navigation destination holding a peer's profile fields as plain values.
 */
package com.zalreria.chat.ui.navigation

import com.zalreria.chat.data.model.User
import kotlinx.serialization.Serializable

@Serializable
data class PeerProfileRoute(
    val userId: Long,
    val username: String,
    val displayName: String,
    val avatarVersion: String?
) {
    /**
     * Builds a new User on every read.
     */
    val user: User get() = User(userId, username, displayName, avatarVersion)
}
