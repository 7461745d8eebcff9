/*
 * Adapts an upstream message flow so its collectors only see values that pass
 * FilteredMessageCollector's checks for this model.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 按本群过滤的消息流
 */
internal class FilteredMessageFlow(
    private val flow: Flow<Message>,
    private val model: GroupChatViewModel
) : Flow<Message> {

    override suspend fun collect(collector: FlowCollector<Message>) {
        // A new wrapper is made for each collect call.
        flow.collect(FilteredMessageCollector(collector, model))
    }
}
