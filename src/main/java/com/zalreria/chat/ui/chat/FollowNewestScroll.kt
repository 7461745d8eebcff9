/*
 * Animates the chat list to index 0, which holds its newest item.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates the list back to its newest item at index 0.
 */
internal suspend fun followNewestScroll(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
