/*
 * Passes each emitted recall to the view model as a one-item list for applyRecalls.
 */
package com.zalreria.chat.ui.chat

internal class RecallCollector(private val viewModel: ChatViewModel) : kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.model.Recall> {
    override suspend fun emit(r: com.zalreria.chat.data.model.Recall) {
        viewModel.applyRecalls(listOf(r))
    }
}
