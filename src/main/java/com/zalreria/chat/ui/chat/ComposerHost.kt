/*
 * Callbacks the composer drives: text edits, sending text, prepared media or stickers, cancelling
 * a reply, inserting emoji, plus sticker actions.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.ui.text.input.TextFieldValue

import com.zalreria.chat.data.repository.PreparedMedia
import com.zalreria.chat.ui.stickers.StickerActions

/**
 * 输入栏触发的动作：输入变化、发送文本/媒体/表情包、取消回复与插入表情。
 */
interface ComposerHost {
    fun onInputChange(value: TextFieldValue)
    fun send()
    fun sendMedia(prepared: PreparedMedia)
    fun cancelReply()

    fun sendSticker(stickerId: String)

    fun insertEmoji(emoji: String)

    /** 表情包相关动作。 */
    val stickerActions: StickerActions

}
