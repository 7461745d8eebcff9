/*
 * Forwards a recall downstream only when its conversation matches the model's id; unlike messages,
 * there is no secrecy check.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Recall
import kotlinx.coroutines.flow.FlowCollector

/**
 * 只放行本群的撤回事件
 */
internal class FilteredRecallCollector(
    private val collector: FlowCollector<Recall>,
    private val model: GroupChatViewModel
) : FlowCollector<Recall> {

    override suspend fun emit(value: Recall) {
        if (value.conversationId == model.id) {
            collector.emit(value)
        }
    }
}
