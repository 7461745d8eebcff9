/*
 * Starts a reply to a message and, outside voice mode, gets text input ready.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ReplyAction(
    private val viewModel: ChatViewModel,
    private val item: ChatItem,
    private val composer: ChatComposerState,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        viewModel.startReply(item)
        // 非语音模式下聚焦输入框并弹起键盘
        if (!composer.voiceMode) {
            composer.inputFocus.requestFocus()
            // Skipped when no keyboard controller was supplied.
            keyboard?.show()
        }
    }
}
