/*
 * Defines the two kinds of chat list row; each exposes a key taken from its day number or its
 * message clientId.
 */
package com.zalreria.chat.ui.chat

/**
 * 채팅 목록의 한 줄 — 날짜 라벨([Day])과 말풍선([Bubble], 그룹핑
 * 위치를 포함) 두 종류. 둘 다 안정적인 key를 가진다.
 */
sealed interface ChatRow {
    val key: String

    /** 날짜 구분선. */
    data class Day(val label: String, val epochDay: Long) : ChatRow {
        /**
         * Depends only on epochDay, so epoch day 19000 always yields "day-19000".
         */
        override val key: String
            get() = "day-" + epochDay
    }

    /** 말풍선. 그룹핑 위치 [position]은 [chatRows]가 부여한다. */
    data class Bubble(val item: ChatItem, val position: GroupPosition) : ChatRow {
        override val key: String
            get() = item.clientId
    }
}
