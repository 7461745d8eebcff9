/*
 * Wraps the view model's loadOlder call as a no-argument function.
 */
package com.zalreria.chat.ui.groups

internal class LoadOlderCallback(private val viewModel: GroupChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadOlder()
}
