/*
 * calls viewModel.activity.onTyping for every typing event and ignores the event's fields, so
 * nothing is filtered here.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Typing

import kotlinx.coroutines.flow.FlowCollector

internal class TypingCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<Typing> {
    override suspend fun emit(value: Typing) {
        viewModel.activity.onTyping()
    }
}
