/*
 * Turns a per-id key function into an index lookup over the id list.
 */
package com.zalreria.chat.ui.stickers

class EditItemKeyLookup(val key: (String) -> Any, val items: List<String>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
