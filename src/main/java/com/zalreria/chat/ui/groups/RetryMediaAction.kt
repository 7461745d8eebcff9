/*
 * Asks the group view model to retry the item's media, keyed by its client id.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.ui.chat.ChatItem

internal class RetryMediaAction(
    private val viewModel: GroupChatViewModel,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryMedia(item.clientId)
    }
}
