/*
 * Asks the view model to recall this message by its client id.
 */
package com.zalreria.chat.ui.chat

internal class RecallAction(
    private val viewModel: ChatViewModel,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.recall(item.clientId)
    }
}
