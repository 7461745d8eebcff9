package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Presence

/**
 * 对端的活动状态。
 *
 * @property presence 最近一次收到的上线信号；`null` 表示尚未收到（此时不显示状态文案，
 *   而不是猜成"离线"）。
 * @property typing 对方正在输入。短暂状态，到期自动熄灭。
 */
data class PeerStatus(
    val presence: Presence? = null,
    val typing: Boolean = false,
)
