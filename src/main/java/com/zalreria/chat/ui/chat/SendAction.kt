/*
 * A no-argument callback that calls viewModel.send() each time it is invoked.
 */
package com.zalreria.chat.ui.chat

private class SendAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.send()
}
