/*
 * Hands the captured chat item to the addToStickers callback when invoked.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.ui.chat.ChatItem

internal class AddToStickersAction(
    private val addToStickers: (ChatItem) -> Unit,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        addToStickers(item)
    }
}
