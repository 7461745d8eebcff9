/*
 * Runs a suspending action and writes any ordinary exception into the model's content state as an
 * error message labelled with the action name.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.ui.failureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** 把后台动作的错误折叠到内容态统一展示。 */
private class GroupChatActionRunner(
    private val block: suspend () -> Unit,
    private val model: GroupChatViewModel,
    private val name: String,
) {
    suspend fun run() {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown first so coroutine cancellation propagates rather than appearing as an
            // error.
            throw e
        } catch (e: Exception) {
            model.content.update { it.copy(error = failureMessage(e, name)) }
        }
    }
}
