/*
 * Captures one sticker id so that a remove-from-favorites button gets a callback with no
 * arguments.
 */
package com.zalreria.chat.ui.stickers

/** Remove-from-favorites callback forwarding [id] to [StickerPanelActions.onRemoveFavorite]. */
internal class StickerPageRemoveFavorite(
    private val actions: StickerPanelActions,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        actions.onRemoveFavorite(id)
    }
}
