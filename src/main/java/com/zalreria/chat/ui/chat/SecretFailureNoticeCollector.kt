/*
 * Turns each emitted secret-chat failure into text built from its cause and action.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.ui.failureMessage

/** Surfaces secret-chat failures as a notice. */
internal class SecretFailureNoticeCollector(private val viewModel: ChatViewModel) :
    kotlinx.coroutines.flow.FlowCollector<com.zalreria.chat.data.repository.SecretFailure> {
    override suspend fun emit(f: com.zalreria.chat.data.repository.SecretFailure) {
        // Each new failure replaces any notice still shown; nothing is queued.
        viewModel._notice.value = f.cause.failureMessage(f.action)
    }
}
