/*
 * Gives every grid item the same content type, null.
 */
package com.zalreria.chat.ui.stickers

internal object StickerItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
