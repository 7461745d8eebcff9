/*
 * forwards presence updates only when they come from the view model's peer.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Presence

import kotlinx.coroutines.flow.FlowCollector

internal class PresenceFilterCollector(
    private val downstream: FlowCollector<Presence>,
    private val viewModel: ChatViewModel,
) : FlowCollector<Presence> {

    override suspend fun emit(value: Presence) {
        // only userId is compared; no conversation check is made here.
        if (value.userId == viewModel.peerId) {
            downstream.emit(value)
        }
    }
}
