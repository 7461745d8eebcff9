/*
 * Wraps StickerRepository.fileUrl as a plain (String) -> String function bound to one repository
 * instance.
 */
package com.zalreria.chat.ui.navigation

import com.zalreria.chat.data.repository.StickerRepository

internal class StickerManageFileUrl(private val stickers: StickerRepository) : (String) -> String {
    override fun invoke(path: String): String = stickers.fileUrl(path)
}
