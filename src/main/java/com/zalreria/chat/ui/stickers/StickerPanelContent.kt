package com.zalreria.chat.ui.stickers

import com.zalreria.chat.data.model.StickerPack

/** 表情面板共用的内容：最近/收藏表情、表情包列表、收藏进行中标志。 */
internal class StickerPanelContent(
    val recent: List<String>,
    val favorites: List<String>,
    val packs: List<StickerPack>,
    val addingFavorite: Boolean,
)
