package com.zalreria.chat.ui.stickers

/** 表情面板共用的回调组。 */
internal class StickerPanelActions(
    val onSticker: (String) -> Unit,
    val onAddFavorite: () -> Unit,
    val onRemoveFavorite: (String) -> Unit,
    val onManage: () -> Unit,
)
