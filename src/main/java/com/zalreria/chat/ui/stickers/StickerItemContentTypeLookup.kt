/*
 * Maps a grid index to its item's content type by reading items.
 */
package com.zalreria.chat.ui.stickers

internal class StickerItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
