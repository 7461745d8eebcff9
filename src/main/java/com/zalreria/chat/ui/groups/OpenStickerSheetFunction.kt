/*
 * Opens the sticker sheet for a message, keyed by its client id.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.ui.stickers.StickerActions

internal class OpenStickerSheetFunction(
    private val stickerActions: StickerActions,
) : (String) -> Unit {
    override fun invoke(clientId: String) {
        stickerActions.openSheet(clientId)
    }
}
