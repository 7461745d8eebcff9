/*
 * Wraps a connection-state flow so any collector of it receives only CONNECTED states; each
 * collect call wraps that collector in ConnectedStateCollector.
 */
package com.zalreria.chat.ui.chat

class ConnectedStateFlow(
    private val flow: kotlinx.coroutines.flow.Flow<com.zalreria.chat.data.remote.ConnectionState>,
) : kotlinx.coroutines.flow.Flow<com.zalreria.chat.data.remote.ConnectionState> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.remote.ConnectionState>) {
        flow.collect(ConnectedStateCollector(collector))
    }
}
