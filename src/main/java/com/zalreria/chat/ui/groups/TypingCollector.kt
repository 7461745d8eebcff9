/*
 * Tracks who is typing: each event adds the user to typers and restarts a timer for that user,
 * which calls stopTyping when it runs out.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.Typing
import com.zalreria.chat.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class TypingCollector(
    private val model: GroupChatViewModel,
    private val scope: CoroutineScope
) : FlowCollector<Typing> {
    override suspend fun emit(typing: Typing) {
        // Once the group is dissolved or left, typing events change nothing.
        if (model.content.value.dissolved || model.content.value.left) return
        // Cancelling the old job first means a new event extends the timeout, so an older timer
        // cannot clear the user early.
        model.typingJobs.remove(typing.userId)?.cancel()
        model.content.update { it.copy(typers = it.typers + typing.userId) }
        // The job is stored under the user's id so that the next event for that user can cancel
        // it.
        model.typingJobs[typing.userId] = scope.launch {
            delay(ChatRepository.TYPING_TIMEOUT)
            model.stopTyping(typing.userId)
        }
    }
}
