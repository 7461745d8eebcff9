/*
 * Maps a list index to its item's key through items[index].
 */
package com.zalreria.chat.ui.chat

private class ItemKeyAdapter(
    private val key: (ChatItem) -> Any,
    private val items: List<ChatItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
