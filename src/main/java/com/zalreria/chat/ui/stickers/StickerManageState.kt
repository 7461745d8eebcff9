package com.zalreria.chat.ui.stickers

/** 编辑表情包页 state：只放瞬态——包本体由仓库提供。
 *  created 是创建成功后待跳转的包 id，页级一次性（消费即 null）。 */
internal data class StickerManageState(
    val loading: Boolean = false,
    val error: String? = null,
    val creating: Boolean = false,
    val notice: String? = null,
    val created: String? = null,
)
