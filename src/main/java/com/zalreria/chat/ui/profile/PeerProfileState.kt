package com.zalreria.chat.ui.profile

import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.User

/**
 * 对端资料页的展示状态与一次性结果 | State and one-shot result for the peer profile screen.
 *
 * [opening] / [error] 驱动发起聊天按钮；[opened] 非空时会话已打开，消费后由 PeerProfileViewModel.onNavigated 清空。
 * [opening] and [error] drive the chat button; a non-null [opened] means the conversation was opened, and PeerProfileViewModel.onNavigated clears it once consumed.
 */
data class PeerProfileState(
    val user: User,
    val opening: Boolean = false,
    val error: String? = null,
    /** 成功打开的会话（一次性）| Opened conversation for one-shot navigation. | 消费后调 onNavigated | Call onNavigated after consuming it. */
    val opened: Conversation? = null,
)
