/*
 * Picks the message stream for one conversation id from the current account. With no account, it
 * emits a single empty list. Otherwise, MessagesMap maps the DAO rows into SecretMessage lists.
 */
package com.zalreria.chat.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

private class MessagesFlatMapLatest(private val id: Long, private val repository: SecretChatRepository) {
    suspend fun invoke(collector: FlowCollector<List<SecretMessage>>, account: SecretChatRepository.Account?) {
            collector.emitAll(
            if (account == null) {
                flowOf(emptyList())
            } else {
                // flowOn runs the DAO query and the payload mapping on the IO dispatcher, and
                // leaves the collector in its own context.
                MessagesMap(account.dao.observeMessages(id), repository, account).flowOn(Dispatchers.IO)
            },
        )
        }
}
