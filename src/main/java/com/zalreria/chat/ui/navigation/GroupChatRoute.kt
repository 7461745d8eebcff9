/*
 * Serializable navigation argument that names a group chat by its conversation id only.
 */
package com.zalreria.chat.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatRoute(val conversationId: Long)
