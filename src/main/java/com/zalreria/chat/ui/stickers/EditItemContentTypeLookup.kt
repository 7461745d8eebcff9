/*
 * Turns a per-id content-type function into an index lookup over the id list.
 */
package com.zalreria.chat.ui.stickers

class EditItemContentTypeLookup(val contentType: (String) -> Any?, val items: List<String>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
