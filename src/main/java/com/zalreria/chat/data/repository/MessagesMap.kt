/*
 * Wraps a flow of message rows as a flow of SecretMessage lists. Each upstream list passes through
 * a MessagesMapCollector bound to the repository and account before it reaches the downstream
 * collector.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.local.SecretMessageRow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesMap(
    private val upstream: Flow<List<SecretMessageRow>>,
    private val repository: SecretChatRepository,
    private val account: SecretChatRepository.Account,
) : Flow<List<SecretMessage>> {

    override suspend fun collect(collector: FlowCollector<List<SecretMessage>>) {
        upstream.collect(MessagesMapCollector(collector, repository, account))
    }
}
