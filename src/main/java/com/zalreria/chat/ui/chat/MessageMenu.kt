package com.zalreria.chat.ui.chat

/**
 * 消息气泡携带的上下文菜单配置。
 *
 * - [actions]：当前该消息可用的操作。
 * - [onReply] / [onCopy] / [onRecall] / [onDelete] / [onFavorite]：各操作的实现回调。
 */
class MessageMenu(
    val actions: () -> MessageActions,
    val onReply: () -> Unit,
    val onCopy: () -> Unit,
    val onRecall: () -> Unit,
    val onDelete: () -> Unit,
    val onFavorite: () -> Unit,
)
