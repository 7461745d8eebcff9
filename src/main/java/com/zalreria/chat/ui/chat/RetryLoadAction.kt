/*
 * Supplies a parameterless function object that delegates each call to the view model.
 */
package com.zalreria.chat.ui.chat

/** Retry callback bound to the view model's retryLoad(). */
internal class RetryLoadAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLoad()
    }
}
