/*
 * Wraps a downstream collector and forwards only messages that pass the conversation and secrecy
 * checks; rejected values are silently dropped.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Message
import kotlinx.coroutines.flow.FlowCollector

/**
 * 只放行本群且非私密的消息
 */
internal class FilteredMessageCollector(
    private val collector: FlowCollector<Message>,
    private val model: GroupChatViewModel
) : FlowCollector<Message> {

    override suspend fun emit(value: Message) {
        if (value.conversationId == model.id && !value.secret) {
            collector.emit(value)
        }
    }
}
