/*
 * Turns a grid index into a key by applying the key function to that sticker id.
 */
package com.zalreria.chat.ui.stickers

internal class StickerPageGridKey(private val key: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
