package com.zalreria.chat.ui.stickers

/** A titled group of stickers. */
data class StickerGroup(
    val key: String,
    val kind: GroupKind,
    val title: String,
    val stickers: List<String>,
    val credit: String? = null,
)
