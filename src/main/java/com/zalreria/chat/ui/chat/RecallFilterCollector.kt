/*
 * passes recalls to the wrapped collector only when they match the view model's conversation
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Recall

import kotlinx.coroutines.flow.FlowCollector

internal class RecallFilterCollector(
    private val downstream: FlowCollector<Recall>,
    private val viewModel: ChatViewModel,
) : FlowCollector<Recall> {

    override suspend fun emit(value: Recall) {
        // conversationId is read on each emission, not at construction.
        if (value.conversationId == viewModel.conversationId) {
            downstream.emit(value)
        }
    }
}
