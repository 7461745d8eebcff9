/*
 * Asks the group view model to recall a message, identified by the item's client id.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.ui.chat.ChatItem

internal class RecallMessageAction(
    private val viewModel: GroupChatViewModel,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        // Recall the pressed message.
        viewModel.recall(item.clientId)
    }
}
