/*
 * Gives the same null content type for every index, so all items share one type.
 */
package com.zalreria.chat.ui.stickers

/** No content type; the item is still looked up so the index is range-checked. */
internal class StickerPageIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
