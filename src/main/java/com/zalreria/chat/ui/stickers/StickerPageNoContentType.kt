/*
 * Content-type function that ignores its item and always returns null.
 */
package com.zalreria.chat.ui.stickers

internal object StickerPageNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
