/*
 * Passes on only typing events for this conversation that come from someone other than the current
 * user.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Typing
import kotlinx.coroutines.flow.FlowCollector

internal class TypingFilterCollector(
    private val collector: FlowCollector<Typing>,
    private val model: GroupChatViewModel
) : FlowCollector<Typing> {
    override suspend fun emit(value: Typing) {
        // myId is read again for each event, so the current user's own typing is always dropped.
        if (value.conversationId == model.id && value.userId != model.chat.myId.value) {
            collector.emit(value)
        }
    }
}
