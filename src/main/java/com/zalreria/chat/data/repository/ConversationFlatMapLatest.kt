/*
 * Maps the current account to the conversation flow for this id from the account's DAO. With no
 * account, it emits a single null instead.
 */
package com.zalreria.chat.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private class ConversationFlatMapLatest(private val id: Long) {
    suspend fun invoke(collector: FlowCollector<Any?>, account: SecretChatRepository.Account?) {
        collector.emitAll(
            account?.dao?.observeConversation(id) ?: flowOf(null),
        )
    }
}
