/*
 * Turns a PeerStatus into header text: typing comes first, unknown presence gives null, online
 * gives a fixed label, and offline shows the last-seen time formatted relative to now.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.ui.formatMessageTime
import java.time.ZoneId

/**
 * 对端状态的文案；无需显示时返回 null。
 *
 * 纯函数、不碰 Context。
 */
internal fun peerStatusText(
    status: PeerStatus,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): String? = when {
    status.typing -> "正在输入…"
    status.presence == null -> null
    status.presence.online -> "在线"
    else -> {
        val ts = status.presence.lastSeenAt ?: return "离线"
        val formatted = formatMessageTime(ts, now, zone)
        // 以数字开头的时间与前面的短语之间补一个空格。
        "最后上线于${if (formatted.first().isDigit()) " " else ""}$formatted"
    }
}
