/*
 * Clears the repository's account state under its mutex, so no other locked call sees a
 * half-closed account.
 */
package com.zalreria.chat.data.repository

import kotlinx.coroutines.sync.withLock

/** Closes the account's session under the lock, cancelling its timers and closing its database. */
private suspend fun SecretChatRepository.closeSession(owner: SecretChatRepository.Account) = lock.withLock {
    account.value = null
    ready.value = false
    timers.values.forEach { it.cancel() }
    timers.clear()
    // The database is closed only after the shared state is reset.
    owner.db.close()
}
