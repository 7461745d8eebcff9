package com.zalreria.chat.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalreria.chat.R
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.formatClock
import kotlinx.coroutines.delay

@Composable
private fun MessageMeta(item: ChatItem, overlay: Boolean) {
    // 自毁消息：每 500ms 刷新一次本地时钟，用于显示剩余秒数
    val expiresAt = item.expiresAt
    // The clock is keyed on expiresAt, so a new expiry time resets it to the current time. With no
    // expiry it keeps its first value, because the effect below returns at once.
    val nowMs = remember(expiresAt) { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever expiresAt changes. Leaving composition cancels it at delay,
    // which is the only way the endless loop ends.
    LaunchedEffect(expiresAt) {
        if (item.expiresAt == null) return@LaunchedEffect
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            delay(500)
        }
    }
    // In overlay mode every label and icon is white. The read tick and the failure icon override
    // this only when not in overlay.
    val color = if (overlay) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Remaining time is clamped at zero, then rounded up to whole seconds: 1500 ms left gives
        // (1500+999)/1000 = 2, 1 ms gives 1, and a past expiry gives 0.
        item.expiresAt?.let { expires ->
            val remainSec = ((expires - nowMs.longValue).coerceAtLeast(0L) + 999) / 1000
            Text("$remainSec 秒", color = color, style = MaterialTheme.typography.labelSmall)
        }
        item.sentAt?.let {
            Text(formatClock(it), color = color, style = MaterialTheme.typography.labelSmall)
        }
        // Send status is drawn only for the user's own messages.
        if (item.mine) {
            when (item.status) {
                // While an upload is in progress, the sending clock icon is suppressed.
                SendStatus.SENDING -> if (!item.uploading) {
                    AppIcon(R.drawable.ic_schedule, Modifier.size(14.dp), "发送中", color)
                }
                SendStatus.SENT -> {
                    AppIcon(
                        if (item.read) R.drawable.ic_done_all else R.drawable.ic_check,
                        Modifier.size(16.dp),
                        if (item.read) "已读" else "已发送",
                        if (item.read && !overlay) MaterialTheme.colorScheme.tertiary else color
                    )
                }
                SendStatus.FAILED -> AppIcon(R.drawable.ic_error, Modifier.size(14.dp), "发送失败",
                    if (overlay) Color.White else MaterialTheme.colorScheme.error)
                // A message with no status shows no icon.
                null -> {}
            }
        }
    }
}
