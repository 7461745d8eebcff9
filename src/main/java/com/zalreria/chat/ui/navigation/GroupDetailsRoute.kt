/*
 * Serializable navigation argument for group details, identified only by the conversation id.
 */
package com.zalreria.chat.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class GroupDetailsRoute(val conversationId: Long)
