/*
 * Renders an image chat message in a Box: it picks a local file or a remote URL as the source,
 * loads it through the shared Coil ImageLoader, and overlays the message meta in a corner. A retry
 * counter feeds both the remembered request and the key around the image, so tapping the error
 * button drops the failed load and starts a fresh one. Taps open the image and long presses open
 * the message menu.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import java.io.File

/** 图片消息：本地预览 / 远程 URL；加载中占位；失败显示重试。 */
@Composable
private fun ImageContent(
    item: ChatItem,
    imageLoader: ImageLoader,
    imageUrl: (Long) -> String,
    rounded: Boolean,
    onOpenImage: (Any) -> Unit,
    openMenu: () -> Unit,
    onRetry: () -> Unit,
) {
    val cid = item.clientId
    // The retry counter is remembered per clientId, so it starts again at zero when this
    // composable shows a different message.
    var attempt by remember(cid) { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    val local = item.localMediaPath
    // A local path wins over mediaId even when both are set; with neither, data is null, there is
    // nothing to load and the click handler is disabled.
    val data: Any? =
        when {
            local != null -> File(local)
            item.mediaId != null -> imageUrl(item.mediaId)
            else -> null
        }
    // Including attempt in the remember keys builds a new request on each retry instead of reusing
    // the one that failed.
    val req =
        remember(data, attempt) {
            ImageRequest.Builder(ctx).data(data).crossfade(true).build()
        }
    Box(contentAlignment = Alignment.TopStart) {
        // 每次重试都换一个 key，让图片重新组合、重新加载
        key(attempt) {
            SubcomposeAsyncImage(
                model = req,
                contentDescription = "聊天图片",
                imageLoader = imageLoader,
                modifier =
                Modifier
                    .widthIn(max = 260.dp)
                    .heightIn(max = 320.dp)
                        .then(if (rounded) Modifier.clip(RoundedCornerShape(14.dp)) else Modifier)
                    .combinedClickable(
                        enabled = data != null,
                        onClickLabel = "查看大图",
                        onLongClickLabel = "消息操作",
                        onLongClick = openMenu,
                    ) {
                        data?.let(onOpenImage)
                    },
                loading = { Box(Modifier.size(160.dp, 120.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } },
                error = {
                    Box(Modifier.size(220.dp, 120.dp), contentAlignment = Alignment.Center) {
                        // Secret messages also call onRetry before the counter is bumped, so the
                        // caller's step runs before the reload is triggered.
                        TextButton(onClick = {
                            if (item.secret) onRetry()
                            attempt += 1
                        }) { Text("加载失败，点击重试") }
                    }
                },
                contentScale = ContentScale.Fit,
            )
        }
        // This dark translucent badge is declared after the image, so it draws on top of it at the
        // bottom end.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        ) { MessageMeta(item, true) }
    }
}
