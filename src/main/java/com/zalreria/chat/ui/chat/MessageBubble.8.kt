/*
 * Builds the quoted-message preview shown inside a chat bubble and the send-status label shown for
 * a message. Quote draws a rounded, tinted panel with a sender line and a one-line summary, and
 * reacts to tap and long press. statusLabel turns an item's status, upload flag, media fields and
 * error code into display text plus an error flag.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.ui.errorReason

@Composable
private fun Quote(
    message: QuotedMessage,
    peerName: String,
    background: Color,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Padding before clip leaves the bottom gap outside the tinted shape, and the inner padding
    // after combinedClickable keeps the whole shape tappable.
    Column(
        modifier = Modifier.padding(bottom = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .combinedClickable(
                onClickLabel = "查看原消息",
                onLongClickLabel = "消息操作",
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Peer quotes use senderName, falling back to peerName when it is null, and own quotes
        // show a fixed label.
        Text(
            if (message.fromPeer) message.senderName ?: peerName else "你",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            quoteSummary(message),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Returns the status text and whether it marks an error, or null when no label is shown.
fun statusLabel(item: ChatItem): Pair<String, Boolean>? = when (item.status) {
    // A SENDING item gets a label only while uploading is true.
    SendStatus.SENDING -> if (item.uploading) "上传中…" to false else null
    // Branch order matters: a local file with no mediaId shows the bare errorReason result, which
    // receives errorCode even when it is null.
    SendStatus.FAILED -> (
        if (item.mediaId == null && item.localMediaPath != null) errorReason(item.errorCode)
        else if (item.errorCode != null) "发送失败，${errorReason(item.errorCode)}"
        else if (item.retryOnReconnect) "发送失败，连接恢复后将自动重新发送"
        else "发送失败，已停止自动重新发送"
    ) to true
    // A null status shows no label, the same as SENT.
    null, SendStatus.SENT -> null
}
