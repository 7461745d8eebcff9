/*
 * Adapts a key function that takes index and item to a lookup by index alone.
 */
package com.zalreria.chat.ui.stickers

internal class StickerPageIndexedKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(i, items[i])
    }
}
