/*
 * Refreshes the open conversation on each connection-state emission; the reload runs in its own
 * coroutine, so catch-up does not wait for it.
 */
package com.zalreria.chat.ui.chat

import kotlinx.coroutines.launch

internal class ConnectionStateCollector(private val scope: kotlinx.coroutines.CoroutineScope, private val viewModel: ChatViewModel) : kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.remote.ConnectionState> {
    /**
     * The state value is never read, so every emission triggers both steps.
     */
    override suspend fun emit(state: com.zalreria.chat.data.remote.ConnectionState) {
        // Reload the conversation after a reconnect.
        scope.launch { viewModel.loadConversation() }
        // Catch up on what was missed while offline, unless this is a secret chat.
        if (!viewModel.secret) viewModel.catchUp()
    }
}
