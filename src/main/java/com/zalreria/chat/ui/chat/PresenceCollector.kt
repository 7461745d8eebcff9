/*
 * hands every presence value, unfiltered, to activity.onPresence and returns once that call
 * completes.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Presence

import kotlinx.coroutines.flow.FlowCollector

internal class PresenceCollector(
    private val activity: PeerActivity,
) : FlowCollector<Presence> {
    override suspend fun emit(value: Presence) {
        activity.onPresence(value)
    }
}
