/*
 * Turns a per-pack key function into an index lookup over the given pack list.
 */
package com.zalreria.chat.ui.stickers

import com.zalreria.chat.data.model.StickerPack

class ManageItemKeyLookup(val key: (StickerPack) -> Any, val items: List<StickerPack>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
