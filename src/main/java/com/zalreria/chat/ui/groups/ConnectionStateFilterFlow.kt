/*
 * Adapts a connection-state flow so that its collectors see only CONNECTED states.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.remote.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateFilterFlow(
    private val flow: Flow<ConnectionState>
) : Flow<ConnectionState> {
    /**
     * Each collection builds a new ConnectedStateFilterCollector around the caller's collector and
     * collects the source through it.
     */
    override suspend fun collect(collector: FlowCollector<ConnectionState>) =
        flow.collect(ConnectedStateFilterCollector(collector))
}
