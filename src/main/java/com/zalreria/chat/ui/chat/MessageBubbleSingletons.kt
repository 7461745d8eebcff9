/*
 * Holds fixed composable lambdas for message bubbles: context menu labels and icons, retry rows
 * for failed uploads and image loads, an image loading placeholder and the voice play button. Each
 * is created once at top level, so callers pass the same instance on every recomposition. They
 * read only the theme and their own arguments.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon

/**
 * Cached composable lambdas for MessageBubble.kt (no captures).
 */
internal val replyLabel: @Composable () -> Unit = {
    Text("回复")
}

/**
 * Icon paired with the reply label declared just above.
 */
internal val replyIcon: @Composable () -> Unit = {
    AppIcon(resId = R.drawable.ic_reply)
}

internal val copyLabel: @Composable () -> Unit = {
    Text("复制")
}

internal val copyIcon: @Composable () -> Unit = {
    AppIcon(resId = R.drawable.ic_content_copy)
}

/**
 * Label for the recall menu entry, paired with the undo icon below.
 */
internal val recallLabel: @Composable () -> Unit = {
    Text("撤回")
}

internal val recallIcon: @Composable () -> Unit = {
    AppIcon(resId = R.drawable.ic_undo)
}

/**
 * Label for adding an image to stickers, paired with the star icon below.
 */
internal val addToStickersLabel: @Composable () -> Unit = {
    Text("添加到表情")
}

internal val addToStickersIcon: @Composable () -> Unit = {
    AppIcon(resId = R.drawable.ic_star)
}

internal val deleteLabel: @Composable () -> Unit = {
    Text("删除")
}

internal val deleteIcon: @Composable () -> Unit = {
    AppIcon(resId = R.drawable.ic_delete)
}

/**
 * Both icon and text use the theme error color, and the 6 dp start padding separates the text from
 * the 18 dp icon. As a RowScope extension, it can only be passed where Row content is expected.
 */
internal val uploadFailedRetryContent: @Composable RowScope.() -> Unit = {
    AppIcon(
	                        resId = R.drawable.ic_refresh,
	                        modifier = Modifier.size(18.dp),
	                        tint = MaterialTheme.colorScheme.error
	                    )
	                    Text(
	                        "上传失败，点击重试",
	                        modifier = Modifier.padding(start = 6.dp),
	                        style = MaterialTheme.typography.labelMedium,
	                        color = MaterialTheme.colorScheme.error
	                    )
}

/**
 * Ignores the Loading state it receives and always shows a fixed 220 by 160 dp box with a centered
 * spinner.
 */
internal val imageLoadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(
	                modifier = Modifier.size(220.dp, 160.dp),
	                contentAlignment = Alignment.Center
	            ) {
	                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
	            }
}

/**
 * Text only, unlike the upload retry row, which also shows an icon.
 */
internal val imageLoadFailedRetryContent: @Composable RowScope.() -> Unit = {
    Text("图片加载失败，点击重试")
}

// Voice play button content: first = loading, second = playing
internal val voicePlayButtonContent: @Composable (Pair<Boolean, Boolean>) -> Unit = {
	                val play = it.second
	                if (it.first) {
	                    // The loading flag takes priority: Pair(true, true) shows this spinner,
	                    // Pair(false, true) shows stop, and Pair(false, false) shows play.
	                    CircularProgressIndicator(
	                        modifier = Modifier.size(20.dp),
	                        color = MaterialTheme.colorScheme.onPrimary,
	                        strokeWidth = 2.dp
	                    )
	                } else {
	                    AppIcon(
	                        resId = if (play) R.drawable.ic_stop else R.drawable.ic_play_arrow,
	                        tint = MaterialTheme.colorScheme.onPrimary
	                    )
	                }
}
