/*
 * Turns a per-id span function into an index-based lookup for a lazy grid. It calls span with the
 * grid's span scope as receiver and the id found at that index.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EditItemSpanLookup(
    val span: LazyGridItemSpanScope.(String) -> GridItemSpan,
    val items: List<String>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
