/*
 * Animates the list back to its first item and must run in a coroutine.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(list: LazyListState) {
    list.animateScrollToItem(0)
}
