/*
 * A callable object that forwards each text change to viewModel.onInputChange.
 */
package com.zalreria.chat.ui.chat

private class OnInputChange(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onInputChange(value)
}
