package com.zalreria.chat.ui.stickers

/** 编辑单包页 state：notice 为待显示的提示，gone 为 true 时离开页面。 */
data class StickerPackEditState(
    val adding: Pair<Int, Int>? = null,
    val notice: String? = null,
    val gone: Boolean = false,
)
