/*
 * Mirrors each emitted list of secret messages into the view model's secretMessages state,
 * replacing the previous list whole; an empty list clears it.
 */
package com.zalreria.chat.ui.chat

internal class SecretMessagesCollector(private val viewModel: ChatViewModel) : kotlinx.coroutines.flow.FlowCollector<List<com.zalreria.chat.data.repository.SecretMessage>> {
    override suspend fun emit(messages: List<com.zalreria.chat.data.repository.SecretMessage>) {
        viewModel.secretMessages.value = messages
    }
}
