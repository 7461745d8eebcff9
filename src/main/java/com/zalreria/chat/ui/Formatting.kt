/*
 * Text for message kinds, times and durations as the lists, bubbles and status lines show them.
 * Times are epoch milliseconds; the functions without a zone use the device's.
 */
package com.zalreria.chat.ui

import com.zalreria.chat.data.model.MessageKind
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** One-line stand-in for a message: its text, or a bracketed label for media. */
fun MessageKind.messageSummary(text: String?): String = when (this) {
    MessageKind.TEXT -> text.orEmpty()
    MessageKind.IMAGE -> "[图片]"
    MessageKind.VOICE -> "[语音]"
    MessageKind.STICKER -> "[表情]"
    MessageKind.OTHER -> "[消息]"
}

@JvmName("messageSummaryOf")
fun messageSummary(kind: MessageKind, text: String?): String = kind.messageSummary(text)

private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")
private val MONTH_DAY = DateTimeFormatter.ofPattern("M月d日")
private val FULL_DATE = DateTimeFormatter.ofPattern("yyyy年M月d日")

/** Whole calendar days from [time]'s date to [now]'s date in [zone]: 0 today, 1 yesterday. */
private fun daysBetween(time: ZonedDateTime, now: ZonedDateTime): Long =
    ChronoUnit.DAYS.between(time.toLocalDate(), now.toLocalDate())

private fun zoned(ms: Long, zone: ZoneId): ZonedDateTime = Instant.ofEpochMilli(ms).atZone(zone)

/** Day separator in a chat: 今天, 昨天, 3月2日, or 2023年3月2日 for another year. */
fun formatDayLabel(time: Long, now: Long, zone: ZoneId): String {
    val t = zoned(time, zone)
    val n = zoned(now, zone)
    return when {
        daysBetween(t, n) == 0L -> "今天"
        daysBetween(t, n) == 1L -> "昨天"
        t.year == n.year -> MONTH_DAY.format(t)
        else -> FULL_DATE.format(t)
    }
}

/** A past moment with its clock time: 14:03 today, 昨天 14:03, 3月2日 14:03, 2023年3月2日. */
fun formatMessageTime(ts: Long, now: Long, zone: ZoneId): String {
    val t = zoned(ts, zone)
    val n = zoned(now, zone)
    return when {
        daysBetween(t, n) == 0L -> CLOCK.format(t)
        daysBetween(t, n) == 1L -> "昨天 ${CLOCK.format(t)}"
        t.year == n.year -> "${MONTH_DAY.format(t)} ${CLOCK.format(t)}"
        else -> FULL_DATE.format(t)
    }
}

/** Clock time of a message, e.g. 09:05. */
fun formatClock(ms: Long): String = CLOCK.format(zoned(ms, ZoneId.systemDefault()))

/** A duration as minutes and seconds, e.g. 65 000 ms gives 1:05. */
fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** Time in the conversation list: the clock today, 昨天, then the date. */
fun formatListTime(ms: Long): String {
    val zone = ZoneId.systemDefault()
    val t = zoned(ms, zone)
    val n = ZonedDateTime.now(zone)
    return when {
        daysBetween(t, n) == 0L -> CLOCK.format(t)
        daysBetween(t, n) == 1L -> "昨天"
        t.year == n.year -> MONTH_DAY.format(t)
        else -> FULL_DATE.format(t)
    }
}
