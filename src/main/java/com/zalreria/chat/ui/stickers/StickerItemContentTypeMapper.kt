/*
 * Maps a grid index to the content type of that item.
 */
package com.zalreria.chat.ui.stickers

internal class StickerItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
