/*
 * A suspending action that animates the list back to index 0, its first item.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToStartAction(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
