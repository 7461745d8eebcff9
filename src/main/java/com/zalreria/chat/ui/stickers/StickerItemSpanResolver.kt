/*
 * Resolves a lazy grid span by index: it fetches the item at that index from items and asks the
 * item-based span function for that item's span.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class StickerItemSpanResolver(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan =
        span(
            scope,
            items[index],
        )
}
