/*
 * Click handler that passes the captured pack's id to the edit callback.
 */
package com.zalreria.chat.ui.stickers

import com.zalreria.chat.data.model.StickerPack

internal class StickerPackEditAction(
    val onEdit: (String) -> Unit,
    val editingPack: StickerPack,
) : Function0<Unit> {
    override fun invoke() = this.onEdit(this.editingPack.id)
}
