/*
 * Binds one chat item to the add-to-stickers handler, yielding a no-argument callback.
 */
package com.zalreria.chat.ui.chat

/**
 * Add-to-stickers callback bound to a single chat item.
 */
internal class AddToStickersAction(
    private val addToStickers: (ChatItem) -> Unit,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        addToStickers(item)
    }
}
