/*
 * Drops messages from other conversations before they reach the wrapped collector.
 */
package com.zalreria.chat.ui.chat

class ConversationMessageCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.model.Message>,
    private val viewModel: ChatViewModel,
) : kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.model.Message> {
    override suspend fun emit(m: com.zalreria.chat.data.model.Message) {
        // The id is read for each message, so a change of conversation takes effect immediately.
        if (m.conversationId == viewModel.conversationId) collector.emit(m)
    }
}
