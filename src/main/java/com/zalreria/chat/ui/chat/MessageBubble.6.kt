/*
 * Draws a sticker message as a fixed 160 dp tile. The sticker image fills the tile, and the
 * message meta sits in a translucent dark pill in the bottom-right corner. A tap opens the sticker
 * by its id, and a long press opens the message menu. Semantics expose the same two actions to
 * accessibility services.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import coil3.ImageLoader
import com.zalreria.chat.ui.stickers.StickerImage
import com.zalreria.chat.ui.stickers.stickerDescription

@Composable
private fun StickerContent(
    item: ChatItem,
    imageLoader: ImageLoader,
    stickerUrl: (String) -> String,
    visible: Boolean,
    openMenu: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // An item with no sticker id renders nothing, because the early return skips the whole tile.
    val id = item.stickerId ?: return
    // pointerInput(Unit) never restarts its gesture block, so taps read onOpen through this state
    // to reach the latest callback.
    val open by rememberUpdatedState(onOpen)

    Box(
        modifier = Modifier
            .size(160.dp)
            // 轻点打开表情包，长按弹出消息菜单。
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = { openMenu() },
                    onTap = { open(id) },
                )
            }
            .semantics {
                contentDescription = stickerDescription(id)
                // Returning true reports the action as handled, both here and for the long click.
                onClick(label = "查看表情包") {
                    open(id)
                    true
                }
                onLongClick(label = "消息操作") {
                    openMenu()
                    true
                }
            },
    ) {
        // The image is composed first, so the meta box below draws on top of it.
        StickerImage(id, imageLoader, stickerUrl, visible, Modifier.fillMaxSize())
        // 时间等信息叠在表情右下角。
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .background(
                    color = Color.Black.copy(alpha = 0.55f),
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
        ) {
            MessageMeta(item, true)
        }
    }
}
