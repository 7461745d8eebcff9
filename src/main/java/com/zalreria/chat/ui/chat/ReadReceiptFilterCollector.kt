/*
 * passes read receipts on only when both conversation and sender match the view model.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.ReadReceipt

import kotlinx.coroutines.flow.FlowCollector

internal class ReadReceiptFilterCollector(
    private val downstream: FlowCollector<ReadReceipt>,
    private val viewModel: ChatViewModel,
) : FlowCollector<ReadReceipt> {

    override suspend fun emit(receipt: ReadReceipt) {
        // a peer's receipt from another conversation is still dropped.
        if (receipt.conversationId == viewModel.conversationId && receipt.userId == viewModel.peerId) {
            downstream.emit(receipt)
        }
    }
}
