/*
 * Immutable chat screen snapshot that keeps the initial load and the older-history paging
 * separate, each with its own loading flag and error.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.remote.ConnectionState

data class ChatUiState(
    /** 应渲染的气泡项（已确认消息 + 发送中/失败）。 */
    val items: List<ChatItem> = emptyList(),
    val loading: Boolean = true,
    val loadingOlder: Boolean = false,
    /** 已经翻到此会话最早一条，再上翻不会有更多历史。 */
    val reachedStart: Boolean = false,
    val error: String? = null,
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
    /** 上翻加载失败的提示，与 [error] 分开。 */
    val olderError: String? = null,
)
