/*
 * Runs one suspending action. Cancellation is rethrown so the coroutine still stops. Any other
 * exception is emitted on the repository's failures flow, tagged with the action's name.
 */
package com.zalreria.chat.data.repository

import java.util.concurrent.CancellationException

private class LaunchAction(private val action: suspend () -> Unit, private val repository: SecretChatRepository, private val name: String) {
    suspend fun invoke() {
        try {
            action()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // report the failed action instead of crashing the scope
            repository.failures.emit(SecretFailure(name, failure))
        }
    }
}
