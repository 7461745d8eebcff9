/*
 * Exposes the repository's fileUrl lookup as a (String) -> String function.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.repository.StickerRepository

internal class StickerFileUrlReference(stickers: StickerRepository) :
    (String) -> String by stickers::fileUrl
