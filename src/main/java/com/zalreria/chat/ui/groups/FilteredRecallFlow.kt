/*
 * Wraps an upstream recall flow so each collect call runs through a fresh FilteredRecallCollector
 * tied to this model.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Recall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 按本群过滤的撤回事件流
 */
internal class FilteredRecallFlow(
    private val flow: Flow<Recall>,
    private val model: GroupChatViewModel
) : Flow<Recall> {

    override suspend fun collect(collector: FlowCollector<Recall>) {
        flow.collect(FilteredRecallCollector(collector, model))
    }
}
