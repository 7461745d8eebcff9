/*
 * Repeatedly runs expire in a transaction, then calls changed and removed for each id it returns.
 */
package com.zalreria.chat.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Sweeps expired messages every half second while the scope is active. */
private suspend fun SecretChatRepository.sessionLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        val expired = transaction { expire(it) }
        for (id in expired) {
            changed(id)
            removed(id)
        }
        // The pause keeps the loop from spinning, and delay ends the loop promptly once the scope
        // is cancelled.
        delay(500L)
    }
}
