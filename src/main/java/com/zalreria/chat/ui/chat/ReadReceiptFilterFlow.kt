/*
 * stays cold: each collect call subscribes to source again with its own
 * ReadReceiptFilterCollector.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.ReadReceipt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// keeps only read receipts from this conversation's peer
internal class ReadReceiptFilterFlow(
    private val source: Flow<ReadReceipt>,
    private val viewModel: ChatViewModel,
) : Flow<ReadReceipt> {
    override suspend fun collect(collector: FlowCollector<ReadReceipt>) {
        // upstream cancellation and errors propagate unchanged because collection simply
        // delegates.
        source.collect(ReadReceiptFilterCollector(collector, viewModel))
    }
}
