/*
 * Wraps a typing-event flow so that each collection routes events through a TypingFilterCollector
 * tied to this model.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Typing
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Keeps only [Typing] events for the open conversation and peer. */
class TypingFilter(private val upstream: Flow<Typing>, private val model: ChatViewModel) : Flow<Typing> {
  /**
   * The model's ids are read again for every event, not captured at collection start.
   */
  override suspend fun collect(collector: FlowCollector<Typing>) = upstream.collect(TypingFilterCollector(collector, model))
}
