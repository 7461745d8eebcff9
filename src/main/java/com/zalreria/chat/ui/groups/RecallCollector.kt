/*
 * Applies recall events to the confirmed messages and drops the reply target when that message is
 * recalled.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Recall
import com.zalreria.chat.ui.chat.withRecalls
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 撤回事件：并入已确认消息，命中正在回复的消息时清空回复栏
 */
internal class RecallCollector(private val model: GroupChatViewModel) : FlowCollector<Recall> {

    override suspend fun emit(value: Recall) {
        // Merges one recall at a time through the same list-based helper.
        model.confirmed.update { it.withRecalls(listOf(value)) }
        if (model.replying?.clientId == value.clientId) model.replying = null
    }
}
