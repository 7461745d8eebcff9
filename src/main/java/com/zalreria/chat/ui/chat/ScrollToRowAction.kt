/*
 * Scrolls the chat list to the row whose key matches an id, with animation.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToRowAction(
    private val newestFirst: List<ChatRow>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // An index of -1 means no match, and nothing scrolls. For example, keys [c, b, a] with id
        // a give index 2, which is used as the list position.
        val idx = newestFirst.indexOfFirst { it.key == id }
        if (idx >= 0) scope.launch { listState.animateScrollToItem(idx) }
    }
}
