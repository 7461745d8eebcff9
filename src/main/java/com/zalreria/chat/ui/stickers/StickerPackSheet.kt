/*
 * The bottom sheet a tapped sticker message opens: the sticker's whole pack with an add button,
 * a single sticker with an add-to-favorites button, the built-in set, or the loading and failure
 * states on the way. Buttons show a spinner and stay disabled while their request runs; closing
 * the sheet (swipe, outside tap, back) goes to onClose. In a secret chat the sheet window is
 * marked secure like the chat window itself.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import coil3.ImageLoader
import com.zalreria.chat.data.repository.BuiltinStickers

/** Sheet for one [StickerSheetState]; install and favorite report back through the callbacks. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StickerPackSheet(
    sheet: StickerSheetState,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    secure: Boolean,
    onInstall: () -> Unit,
    onFavorite: (String) -> Unit,
    onClose: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onClose,
        properties = ModalBottomSheetProperties(
            securePolicy = if (secure) SecureFlagPolicy.SecureOn else SecureFlagPolicy.Inherit,
        ),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (sheet) {
                StickerSheetState.Loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                is StickerSheetState.Failed -> Text(sheet.message, color = MaterialTheme.colorScheme.error)
                is StickerSheetState.Pack -> {
                    val pack = sheet.pack
                    SheetTitle(
                        pack.title,
                        (if (pack.mine) "你创建的" else pack.owner.displayName) + " · " + pack.stickers.size + " 个表情",
                    )
                    StickerGrid(pack.stickers, imageLoader, fileUrl)
                    // A pack that is already the user's (own or added) has nothing to add.
                    SheetButton(
                        text = if (pack.added) "已添加" else "添加表情包",
                        busy = sheet.adding,
                        enabled = !pack.added,
                        onClick = onInstall,
                    )
                }
                is StickerSheetState.Single -> {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        StickerImage(sheet.stickerId, imageLoader, fileUrl, true, Modifier.size(160.dp))
                    }
                    SheetButton(
                        text = if (sheet.favorited) "已添加到表情" else "添加到表情",
                        busy = sheet.adding,
                        enabled = !sheet.favorited,
                        onClick = { onFavorite(sheet.stickerId) },
                    )
                }
                StickerSheetState.Builtin -> {
                    SheetTitle("Noto 动画表情", "内置 · ${BuiltinStickers.ids.size} 个表情 · Google · CC BY 4.0")
                    StickerGrid(BuiltinStickers.ids, imageLoader, fileUrl)
                }
            }
        }
    }
}

@Composable
private fun SheetTitle(title: String, subtitle: String) = Column {
    Text(title, style = MaterialTheme.typography.titleMedium)
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

/** The stickers of a pack, at most about four rows high; the grid scrolls beyond that. */
@Composable
private fun StickerGrid(ids: List<String>, imageLoader: ImageLoader, fileUrl: (String) -> String) =
    LazyVerticalGrid(
        columns = GridCells.Adaptive(72.dp),
        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
    ) {
        items(ids, key = { it }) { id ->
            StickerImage(id, imageLoader, fileUrl, false, Modifier.padding(4.dp).size(64.dp))
        }
    }

@Composable
private fun SheetButton(text: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) =
    Button(onClick = onClick, enabled = enabled && !busy, modifier = Modifier.fillMaxWidth()) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(text)
    }
