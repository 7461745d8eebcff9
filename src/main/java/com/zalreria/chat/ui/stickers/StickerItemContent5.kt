/*
 * Renders one favorite sticker cell of a lazy grid: it takes the id at the given index from items
 * and passes it to FavoriteCell, with tap and favorite-toggle callbacks built from actions.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import coil3.ImageLoader

/** Celda de favorito en la grilla de stickers. */
internal class StickerItemContent5(
    private val items: List<String>,
    private val imageLoader: ImageLoader,
    private val fileUrl: (StickerId) -> String?,
    private val actions: StickerPanelActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val id = items[index]
        // Remembered on actions and id, so recomposition hands FavoriteCell the same lambda until
        // one of them changes.
        val onTap = remember(actions, id) { { actions.onSinglePick(id) } }
        val onToggle = remember(actions, id) { { actions.onToggleFavorite(id) } }
        FavoriteCell(id, imageLoader, fileUrl, onTap, onToggle)
    }
}
