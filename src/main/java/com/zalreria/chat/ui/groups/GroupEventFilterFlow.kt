/*
 * Adapts a source flow of events so that it yields only the live events of this group.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.GroupEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Filters the incoming [GroupEvent]s for this group. */
internal class GroupEventFilterFlow(
    private val flow: Flow<GroupEvent>,
    private val model: GroupChatViewModel
) : Flow<GroupEvent> {
    /**
     * Each collect call wraps the caller's collector in a new filter collector, so collectors
     * never share one.
     */
    override suspend fun collect(collector: FlowCollector<GroupEvent>) =
        flow.collect(GroupEventFilterCollector(collector, model))
}
