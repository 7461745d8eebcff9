/*
 * Passes only CONNECTED states on to the wrapped collector and drops every other state.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.remote.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedStateFilterCollector(
    private val collector: FlowCollector<ConnectionState>
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Each repeated CONNECTED value also passes this check.
        if (value == ConnectionState.CONNECTED) collector.emit(value)
    }
}
