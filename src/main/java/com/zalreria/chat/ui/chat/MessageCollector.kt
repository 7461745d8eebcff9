/*
 * Adds each incoming message to the view model only if neither the chat nor the message is secret.
 */
package com.zalreria.chat.ui.chat

internal class MessageCollector(private val viewModel: ChatViewModel) : kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.model.Message> {
    override suspend fun emit(m: com.zalreria.chat.data.model.Message) {
        // Secret messages are never added to the `messages` list.
        if (!viewModel.secret && !m.secret) viewModel.add(listOf(m))
        // Secret messages from the peer still count as activity.
        if (m.senderId == viewModel.peerId) viewModel.activity.onMessage()
    }
}
