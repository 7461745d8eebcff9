/*
 * Publishes the secret conversation's row and its muted flag to the view model.
 */
package com.zalreria.chat.ui.chat

internal class SecretInfoCollector(private val viewModel: ChatViewModel) : kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.local.SecretConversationRow?> {
    override suspend fun emit(row: com.zalreria.chat.data.local.SecretConversationRow?) {
        // A secret chat that vanishes while open has been left.
        if (row == null && viewModel._secretInfo.value != null) viewModel.leftSecret = true
        // Must follow the check, which reads the previous row.
        viewModel._secretInfo.value = row
        // A null row sets muted to null, not false.
        viewModel._muted.value = row?.muted
    }
}
