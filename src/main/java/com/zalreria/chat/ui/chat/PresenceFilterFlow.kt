/*
 * wraps a presence source so collectors see only the peer's updates, and each collect starts a new
 * upstream collection.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Presence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PresenceFilterFlow(
    private val source: Flow<Presence>,
    private val viewModel: ChatViewModel,
) : Flow<Presence> {
    override suspend fun collect(collector: FlowCollector<Presence>) {
        source.collect(PresenceFilterCollector(collector, viewModel))
    }
}
