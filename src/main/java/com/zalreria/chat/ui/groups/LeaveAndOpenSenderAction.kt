/*
 * Wraps a call to leave in a no-argument function. The call gets the composer state, the focus
 * manager, the keyboard controller (which may be null) and an action that opens the sender.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.zalreria.chat.data.model.User
import com.zalreria.chat.ui.chat.ChatComposerState

internal class LeaveAndOpenSenderAction(
    private val onOpenUser: (User) -> Unit,
    private val sender: User,
    private val composer: ChatComposerState,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        // A new OpenSenderAction is built on each invocation, capturing the same onOpenUser and
        // sender.
        leave(
            composer,
            focus,
            keyboard,
            OpenSenderAction(onOpenUser, sender),
        )
    }
}
