/*
 * Triggers an immediate model refresh for every group event, ignoring the event's contents.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.GroupEvent

/**
 * 群通知事件：收到即立即刷新
 */
internal class GroupEventHandler(private val model: GroupChatViewModel) {

    suspend operator fun invoke(value: GroupEvent) {
        model.refreshNow()
    }
}
