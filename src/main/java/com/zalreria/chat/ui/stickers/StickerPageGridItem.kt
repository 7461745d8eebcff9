/*
 * Each cell finds its sticker id by position and passes that id to both a send callback and a
 * preview callback. Whatever the cell passes to the preview callback is stored in the shared
 * MutableState, so a null clears the preview.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import coil3.ImageLoader

/** The results grid's sticker-cell item: a tap sends the sticker, the preview callback updates the
 *  preview state. */
internal class StickerPageGridItem(private val items: List<String>, private val imageLoader: ImageLoader, private val fileUrl: (String) -> String, private val actions: StickerPanelActions, private val previewState: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val id = items[i]
        // Both lambdas capture this cell's id, so a tap always sends the sticker shown in this
        // cell.
        StickerCell(id, imageLoader, fileUrl, { actions.onSticker(id) }, { previewState.value = it })
    }
}
