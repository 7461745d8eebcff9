/*
 * Wraps an upstream typing flow so each collection passes its events through a
 * TypingFilterCollector built from the downstream collector and the view model.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Typing
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 群聊输入状态流:上游事件经群聊视图模型过滤后再交给下游。
 */
class GroupChatTypingFlow(
    private val upstream: Flow<Typing>,
    private val model: GroupChatViewModel,
) : Flow<Typing> {
    override suspend fun collect(collector: FlowCollector<Typing>) {
        upstream.collect(TypingFilterCollector(collector, model))
    }
}
