/*
 * Forwards a String to the sticker actions' openSheet through delegation.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.ui.stickers.StickerActions

internal class StickerSheetOpener(stickerActions: StickerActions) :
    (String) -> Unit by stickerActions::openSheet
