/*
 * Runs a suspending block; cancellation is rethrown so it still propagates, while any other
 * exception becomes a notice.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.ui.failureMessage
import java.util.concurrent.CancellationException

private suspend fun ChatViewModel.runSecretAction(block: suspend () -> Unit, action: String) = try { block() } catch (err: CancellationException) {
  throw err
} catch (err: Exception) {
  _notice.value = failureMessage(err, action)
}
