/*
 * Adapts an item-based content-type function to an index-based one by looking up items[index].
 */
package com.zalreria.chat.ui.chat

private class ItemContentTypeAdapter(
    private val contentType: (ChatItem) -> Any?,
    private val items: List<ChatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
