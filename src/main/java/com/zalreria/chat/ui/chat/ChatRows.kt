/*
 * Turns a message list into display rows in one pass. It inserts a day header whenever the local
 * date changes and marks each bubble by whether it groups with its neighbours. Items without
 * sentAt count as sent at now.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.ui.formatDayLabel
import java.time.Instant
import java.time.ZoneId

/** 같은 사람이 이 시간 차이 이내로 잇따라 보내면 같은 그룹으로 본다. */
const val GROUP_WINDOW_MS = 5 * 60 * 1000L

/**
 * 메시지 목록 → 화면에 그릴 줄([ChatRow]) 목록. 다음 두 가지를 계산한다:
 *  - 날짜가 바뀌는 지점에 [ChatRow.Day] 삽입
 *  - 연속된 같은 사람 메시지의 그룹핑 위치([GroupPosition]) 부여
 *
 * @param now 현재 시각(ms) — 날짜 라벨 계산과 보낸 시각이 없는 항목에 쓰인다
 * @param zone 타임존
 */
fun chatRows(
    items: List<ChatItem>,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): List<ChatRow> {
    // The extra 4 slots are room for some day headers; the list grows if more are needed.
    val rows = ArrayList<ChatRow>(items.size + 4)
    for (i in items.indices) {
        val item = items[i]
        val prev = items.getOrNull(i - 1)
        val next = items.getOrNull(i + 1)

        // The first item always gets a header; after that, one appears only when the calendar day
        // in zone differs from the previous item's.
        if (prev == null || dayOf(zone, now, prev) != dayOf(zone, now, item)) {
            rows += ChatRow.Day(formatDayLabel(timeOf(now, item), now, zone), dayOf(zone, now, item))
        }

        val joinsPrev = prev != null && areGrouped(zone, now, prev, item)
        val joinsNext = next != null && areGrouped(zone, now, item, next)
        // Same-sender items at 10:00, 10:03 and 10:07 become FIRST, MIDDLE and LAST, since each
        // gap is within five minutes.
        val position = when {
            joinsPrev && joinsNext -> GroupPosition.MIDDLE
            joinsPrev -> GroupPosition.LAST
            joinsNext -> GroupPosition.FIRST
            else -> GroupPosition.SINGLE
        }
        rows += ChatRow.Bubble(item, position)
    }
    return rows
}

/** 항목의 시각 — 보낸 시각이 없으면(미확정) [now]로 본다. */
private fun timeOf(now: Long, item: ChatItem): Long = item.sentAt ?: now

/**
 * Converts to the local date in zone, so items minutes apart across midnight fall on different
 * days.
 */
private fun dayOf(zone: ZoneId, now: Long, item: ChatItem): Long =
    Instant.ofEpochMilli(timeOf(now, item)).atZone(zone).toLocalDate().toEpochDay()

/** 같은 보낸 사람, 회수·시스템 메시지 아님, 같은 날, [GROUP_WINDOW_MS] 이내면 한 그룹. */
private fun areGrouped(zone: ZoneId, now: Long, first: ChatItem, second: ChatItem): Boolean =
    first.mine == second.mine && first.senderId == second.senderId &&
        !first.recalled && !second.recalled &&
        first.systemText == null && second.systemText == null &&
        dayOf(zone, now, first) == dayOf(zone, now, second) &&
        timeOf(now, second) - timeOf(now, first) <= GROUP_WINDOW_MS
