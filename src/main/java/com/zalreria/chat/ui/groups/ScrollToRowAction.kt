/*
 * Animates the chat list to the row whose key equals a given id, in a coroutine.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.foundation.lazy.LazyListState

import com.zalreria.chat.ui.chat.ChatRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToRowAction(
    private val rows: List<ChatRow>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // indexOfFirst gives -1 when no row key matches. takeIf turns that into null, so an
        // unknown id launches nothing.
        rows.indexOfFirst { it.key == id }
            .takeIf { it >= 0 }
            ?.let { index -> scope.launch { listState.animateScrollToItem(index) } }
    }
}
