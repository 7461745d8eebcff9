/*
 * Folds each incoming message into the model's confirmed messages and clears its sender's typing
 * indicator.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Message
import com.zalreria.chat.ui.chat.mergeMessages
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 本群新消息：未退群时并入已确认消息，并清除发送者的输入状态
 */
internal class MessageCollector(private val model: GroupChatViewModel) : FlowCollector<Message> {

    override suspend fun emit(value: Message) {
        // Once left, messages are no longer merged, yet the typing indicator is still cleared.
        if (!model.content.value.left) {
            model.confirmed.update { it.mergeMessages(listOf(value)) }
        }
        model.stopTyping(value.senderId)
    }
}
