/*
 * Draws one button in the sticker page's group row. The button is highlighted when its index
 * equals the selected state, and it shows a fixed icon for the recent and favorite groups. Every
 * other group shows its first sticker at 28dp. Tapping the button launches an animated scroll that
 * moves the grid to the group's first cell.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StickerPageIndexedItem(private val items: List<StickerGroup>, private val coroutineScope: CoroutineScope, private val grid: LazyGridState, private val starts: List<Int>, private val selected: State<Int>, private val imageLoader: ImageLoader, private val fileUrl: (String) -> String) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val group = items[i]
        // starts must hold a grid position for every group index. Reading selected.value here
        // makes the button recompose whenever the selection changes.
        GroupButton(i == selected.value, group.title, { coroutineScope.launch { grid.animateScrollToItem(starts[i]) } }) {

            when (group.kind) {
                GroupKind.RECENT -> AppIcon(R.drawable.ic_schedule)
                GroupKind.FAVORITES -> AppIcon(R.drawable.ic_star)
                else -> StickerImage(group.stickers.first(), imageLoader, fileUrl, false, Modifier.size(28.dp))
            }
        }
    }
}
