/*
 * Holds fixed composable lambdas as object-level values, so each one is built once and the same
 * instance is reused on every recomposition. Most of them show a constant text or an icon. Their
 * receiver types (RowScope, LazyItemScope, AnimatedContentScope) decide which kind of caller slot
 * can accept each one. Only peerStatusContent reads input, a pair of a nullable label and a flag.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon

/** Stateless composable lambdas shared by the chat screen. */
object ChatScreenSingletons {
    /**
     * The RowScope receiver means this can only be passed where the content is laid out inside a
     * row scope.
     */
    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * With no receiver, this and the other plain lambdas fit any composable slot.
     */
    internal val deleteMessageTitle: @Composable () -> Unit = {
        Text("\u5220\u9664\u6d88\u606f\uff1f")
    }

    internal val moreIcon: @Composable () -> Unit = {
        AppIcon(R.drawable.ic_more_vert, contentDescription = "\u66f4\u591a\u64cd\u4f5c")
    }

    internal val safetyCodeLabel: @Composable () -> Unit = {
        Text("\u5b89\u5168\u7801")
    }

    internal val selfDestructLabel: @Composable () -> Unit = {
        Text("\u81ea\u52a8\u9500\u6bc1")
    }

    internal val deleteSecretChatLabel: @Composable () -> Unit = {
        Text("\u5220\u9664\u52a0\u5bc6\u804a\u5929")
    }

    internal val viewProfileLabel: @Composable () -> Unit = {
        Text("\u67e5\u770b\u8d44\u6599")
    }

    internal val profileIcon: @Composable () -> Unit = {
        AppIcon(R.drawable.ic_person)
    }

    /**
     * The LazyItemScope receiver lets LoadingOlder serve as a lazy list item's content.
     */
    internal val loadingOlderItem: @Composable LazyItemScope.() -> Unit = {
        LoadingOlder()
    }

    internal val olderErrorLabel: @Composable RowScope.() -> Unit = {
        Text("\u5386\u53f2\u6d88\u606f\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u8bd5")
    }

    // Shows the label, if any; the flag picks the highlight colour.
    internal val peerStatusContent: @Composable AnimatedContentScope.(Pair<String?, Boolean>) -> Unit =
        { (label, highlighted) ->
            if (label != null) {
                // A null label draws nothing. For example, ("x", true) shows "x" in primary and
                // (null, true) leaves the slot empty. One line with ellipsis keeps a long label
                // from wrapping.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

    /**
     * The content description gives the icon an accessible label.
     */
    internal val jumpToLatestIcon: @Composable () -> Unit = {
        AppIcon(R.drawable.ic_arrow_downward, contentDescription = "\u56de\u5230\u6700\u65b0\u6d88\u606f")
    }
}
