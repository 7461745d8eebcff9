/*
 * Wraps a downstream collector and checks each event before passing it on.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.GroupEvent
import kotlinx.coroutines.flow.FlowCollector

/** Passes on the [GroupEvent]s of this group that are not removed. */
internal class GroupEventFilterCollector(
    private val collector: FlowCollector<GroupEvent>,
    private val model: GroupChatViewModel
) : FlowCollector<GroupEvent> {
    override suspend fun emit(value: GroupEvent) {
        // Both checks must pass, so an event from another conversation, or one marked removed, is
        // dropped and nothing is emitted.
        if (value.conversationId == model.id && !value.removed) {
            collector.emit(value)
        }
    }
}
