/*
 * Scopes a message flow to the view model's current conversation; each collect wraps the caller's
 * collector in ConversationMessageCollector.
 */
package com.zalreria.chat.ui.chat

class ConversationMessageFlow(
    private val flow: kotlinx.coroutines.flow.Flow<com.zalreria.chat.data.model.Message>,
    private val viewModel: ChatViewModel,
) : kotlinx.coroutines.flow.Flow<com.zalreria.chat.data.model.Message> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.model.Message>) {
        flow.collect(ConversationMessageCollector(collector, viewModel))
    }
}
