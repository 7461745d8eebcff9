package com.zalreria.chat.ui.chat

/** 一条消息右键/长按菜单中可用的操作。 */
data class MessageActions(
    val reply: Boolean,
    val copy: Boolean,
    val recall: Boolean,
    val delete: Boolean,
    val favorite: Boolean = false,
) {
    /** 是否至少有一项操作可用。 */
    val any: Boolean get() = reply || copy || recall || delete || favorite
}
