/*
 * adds each incoming receipt's clientId to viewModel.peerReads.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.ReadReceipt

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PeerReadsCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<ReadReceipt> {
    override suspend fun emit(receipt: ReadReceipt) {
        // update retries its lambda on contention, so concurrent receipts are not lost.
        viewModel.peerReads.update { it + receipt.clientId }
    }
}
