/*
 * Binds the sticker pack sheet to StickerActions: its state is read from the sheet flow, and
 * install, favorite and close events go back to actions.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.ImageLoader

/** Shows the sticker pack sheet while [StickerActions.sheet] holds a state; shows nothing otherwise. */
@Composable
fun StickerSheetHost(
    actions: StickerActions,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    secure: Boolean,
) {
    // Reads the flow only while the lifecycle is at least started.
    val sheet = actions.sheet.collectAsStateWithLifecycle().value ?: return
    StickerPackSheet(
        sheet = sheet,
        imageLoader = imageLoader,
        fileUrl = fileUrl,
        secure = secure,
        onInstall = actions::installPack,
        onFavorite = actions::addFavorite,
        onClose = actions::closeSheet,
    )
}
