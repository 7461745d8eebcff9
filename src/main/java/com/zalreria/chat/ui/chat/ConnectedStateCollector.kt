/*
 * Wraps another collector as a filter, so only CONNECTED states reach it.
 */
package com.zalreria.chat.ui.chat

/** Passes only CONNECTED states on to [collector]. */
class ConnectedStateCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.remote.ConnectionState>,
) : kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.remote.ConnectionState> {
    override suspend fun emit(state: com.zalreria.chat.data.remote.ConnectionState) {
        // Repeated CONNECTED emissions each pass through, since no previous state is remembered.
        if (state == com.zalreria.chat.data.remote.ConnectionState.CONNECTED) collector.emit(state)
    }
}
