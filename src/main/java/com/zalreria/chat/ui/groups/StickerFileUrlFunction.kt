/*
 * Resolves a sticker id to its file URL through the sticker repository.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.repository.StickerRepository

internal class StickerFileUrlFunction(
    private val repository: StickerRepository,
) : (String) -> String {
    override fun invoke(stickerId: String) = repository.fileUrl(stickerId)
}
