/*
 * builds the filtered recall stream lazily, so nothing runs until collect is called.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Recall

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// keeps only recalls that belong to this conversation
internal class RecallFilterFlow(
    private val source: Flow<Recall>,
    private val viewModel: ChatViewModel,
) : Flow<Recall> {
    override suspend fun collect(collector: FlowCollector<Recall>) {
        // a fresh filter wraps each collector, so concurrent collections share no state.
        source.collect(RecallFilterCollector(collector, viewModel))
    }
}
