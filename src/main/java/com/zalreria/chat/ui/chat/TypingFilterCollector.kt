/*
 * Forwards an event downstream only when both its conversationId and userId match the model; every
 * other event is dropped silently.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Typing
import kotlinx.coroutines.flow.FlowCollector

class TypingFilterCollector(private val downstream: FlowCollector<Typing>, private val model: ChatViewModel) : FlowCollector<Typing> {
  override suspend fun emit(value: Typing) {
    if (value.conversationId == model.conversationId && value.userId == model.peerId) downstream.emit(value)
  }
}
