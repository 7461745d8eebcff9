/*
 * Click handler that writes the captured pack into the shared confirmRemove state, so readers of
 * that state see which pack was chosen.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.runtime.MutableState
import com.zalreria.chat.data.model.StickerPack

internal class ConfirmRemoveAction(val removingPack: StickerPack, val confirmRemove: MutableState<StickerPack?>) :
    Function0<Unit> {
    override fun invoke() {
        this.confirmRemove.value = this.removingPack
    }
}
