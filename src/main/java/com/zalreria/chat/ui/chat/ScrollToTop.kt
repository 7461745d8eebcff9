package com.zalreria.chat.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls the list back to its first item with an animation.
 */
internal fun scrollToTop(listState: LazyListState): suspend CoroutineScope.() -> Unit = {
    listState.animateScrollToItem(0)
}
