/*
 * Click handler that writes the captured sticker id into the shared confirmDelete state.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.runtime.MutableState

internal class DeleteStickerAction(val id: String, val confirmDelete: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        this.confirmDelete.value = this.id
    }
}
