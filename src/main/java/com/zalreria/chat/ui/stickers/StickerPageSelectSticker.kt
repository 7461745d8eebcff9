/*
 * Gives each sticker cell its own no-argument tap handler that carries its id.
 */
package com.zalreria.chat.ui.stickers

/** Sticker tap callback forwarding [id] to [StickerPanelActions.onSticker]. */
internal class StickerPageSelectSticker(
    private val actions: StickerPanelActions,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        actions.onSticker(id)
    }
}
