/*
 * Maps a grid index to its item's key, so keys must be unique.
 */
package com.zalreria.chat.ui.stickers

internal class StickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
