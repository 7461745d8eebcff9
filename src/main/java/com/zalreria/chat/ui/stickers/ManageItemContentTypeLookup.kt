/*
 * Turns a per-pack content-type function into an index lookup that reads the pack at that position
 * in items.
 */
package com.zalreria.chat.ui.stickers

import com.zalreria.chat.data.model.StickerPack

class ManageItemContentTypeLookup(val contentType: (StickerPack) -> Any?, val items: List<StickerPack>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
