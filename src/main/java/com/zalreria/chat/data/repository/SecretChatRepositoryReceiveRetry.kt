/*
 * Picks a recovery step from a flag set by the caller and ignores any failure of that step, except
 * cancellation.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.remote.dto.MessageFrame
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException

/**
 * Recovers from a failed receive: re-establishes the session with the sender if that failed,
 * otherwise tops up the one-time pool.
 */
private suspend fun SecretChatRepository.retryReceive(
    failedSession: Ref.BooleanRef,
    sender: MessageFrame,
) = try {
    if (failedSession.element) establish(sender.senderId, true) else replenish()
} catch (e: CancellationException) {
    // Rethrown so a cancelled coroutine still stops, since the catch-all below would otherwise
    // absorb it.
    throw e
} catch (_: Exception) {
    // Errors other than cancellation are ignored.
}
