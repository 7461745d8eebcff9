/*
 * Turns each list of message rows into a list of SecretMessage values. It drops expired rows and
 * asks the repository for each remaining row's payload under the account.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.local.SecretMessageRow

import kotlinx.coroutines.flow.FlowCollector

internal class MessagesMapCollector(
    private val downstream: FlowCollector<List<SecretMessage>>,
    private val repository: SecretChatRepository,
    private val account: SecretChatRepository.Account,
) : FlowCollector<List<SecretMessageRow>> {

    /**
     * The test is strict, and now() is read once per row. A row expiring at 1000 is kept when
     * now() returns 999 and dropped at 1000.
     */
    override suspend fun emit(value: List<SecretMessageRow>) {
        // drop messages whose expiry time has already passed
        val visible = value.filter { it.expiresAt == null || it.expiresAt > repository.now() }
            .map { row -> SecretMessage(row = row, payload = repository.payload(account, row)) }
        downstream.emit(visible)
    }
}
