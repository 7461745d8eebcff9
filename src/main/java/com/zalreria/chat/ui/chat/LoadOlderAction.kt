/*
 * Supplies a parameterless function object that forwards every call to the view model.
 */
package com.zalreria.chat.ui.chat

/** onLoadOlder callback bound to the view model's loadOlder(). */
internal class LoadOlderAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadOlder()
    }
}
