/*
 * Computes the action flags for one message when invoked. It narrows reply and recall by the group
 * state's canSend.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.runtime.State

import com.zalreria.chat.ui.chat.ChatItem
import com.zalreria.chat.ui.chat.MessageActions
import com.zalreria.chat.ui.chat.messageActions

internal class MessageActionsProvider(
    private val item: ChatItem,
    private val stateDelegate: State<GroupChatState>,
) : () -> MessageActions {
    override fun invoke(): MessageActions {
        // The clock and the state are read on every call, not when the provider is built, so flags
        // reflect the moment the menu is requested.
        val actions = messageActions(item, System.currentTimeMillis())
        // Replying and recalling are only offered while the viewer may send in the group.
        return actions.copy(
            reply = actions.reply && stateDelegate.value.canSend,
            recall = actions.recall && stateDelegate.value.canSend,
        )
    }
}
