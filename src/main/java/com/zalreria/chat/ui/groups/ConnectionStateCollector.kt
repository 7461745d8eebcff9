/*
 * Acts as the final collector for connection states and leaves all the work to the view model.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.remote.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the group whenever a connection state arrives. */
internal class ConnectionStateCollector(private val model: GroupChatViewModel) : FlowCollector<ConnectionState> {
    /**
     * The state itself is never read, so every emission causes one refresh.
     */
    override suspend fun emit(value: ConnectionState) {
        model.refreshNow()
    }
}
