/*
 * Retries the media for each message id in list order. Cancellation ends the loop, but other
 * failures are swallowed so that later ids are still attempted.
 */
package com.zalreria.chat.data.repository

import java.util.concurrent.CancellationException

private class RetryMedia(private val media: List<String>, private val repository: SecretChatRepository) {
    suspend fun invoke() {
        media.forEach { messageId ->
            try {
                repository.retryMedia(messageId)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // a failed retry does not stop the remaining ones
            }
        }
    }
}
