/*
 * Retries a conversation refresh followed by a socket reconnect every two seconds, stopping once
 * both succeed or the scope becomes inactive.
 */
package com.zalreria.chat.data.repository

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun ChatRepository.reconnectLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        try {
            // Waits before every attempt, so even the first try is delayed.
            delay(2.seconds)
            conversations(false)
            socket.reconnect()
            break
        } catch (ce: CancellationException) {
            // Rethrown so cancellation ends the loop instead of counting as a failed attempt.
            throw ce
        } catch (e: Exception) {
            // keep retrying until the refresh and the reconnect succeed
        }
    }
}
