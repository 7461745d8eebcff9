/*
 * Wraps the view model's refresh call as a no-argument function.
 */
package com.zalreria.chat.ui.groups

internal class RefreshCallback(private val viewModel: GroupChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
