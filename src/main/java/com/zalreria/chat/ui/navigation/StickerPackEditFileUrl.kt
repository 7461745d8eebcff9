/*
 * Binds one StickerRepository so its fileUrl can be passed where a (String) -> String is expected.
 */
package com.zalreria.chat.ui.navigation

import com.zalreria.chat.data.repository.StickerRepository

internal class StickerPackEditFileUrl(private val stickers: StickerRepository) : (String) -> String {
    override fun invoke(path: String): String = stickers.fileUrl(path)
}
