/*
 * Asks the view model to retry this message's media by its client id.
 */
package com.zalreria.chat.ui.chat

internal class RetryMediaAction(
    private val viewModel: ChatViewModel,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryMedia(item.clientId)
    }
}
