/*
 * Starts a reply through the view model. Outside voice mode it then focuses the input field and
 * shows the keyboard.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.ui.platform.SoftwareKeyboardController

import com.zalreria.chat.ui.chat.ChatComposerState
import com.zalreria.chat.ui.chat.ChatItem

/** start replying to [item]; on the text path, hand the keyboard/focus straight to the field. */
internal class ReplyToMessageAction(
    private val viewModel: GroupChatViewModel,
    private val item: ChatItem,
    private val composer: ChatComposerState,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        viewModel.reply(item)
        // In voice mode neither focus nor keyboard is touched. A null keyboard controller still
        // lets focus be requested.
        if (!composer.voiceMode) {
            composer.inputFocus.requestFocus()
            keyboard?.show()
        }
    }
}
