/*
 * Merges server-confirmed messages with pending local sends for one conversation into the rendered
 * chat list. Confirmed messages become items first, and their client ids filter out local
 * duplicates. Local items are then split by whether they have a send time, sorted, and one item is
 * marked seen.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.OutgoingMessage
import com.zalreria.chat.data.model.SendStatus

/**
 * 把已确认消息与本地发送中/失败项合并成按发送时刻排序的渲染列表：
 *  - 只有 clientId 尚未出现在已确认消息中的 [OutgoingMessage] 才作为本地项显示，避免重复气泡。
 *  - 没有发送时刻的本地项排在末尾。
 *  - 只有最后一条已发送且未撤回的本方消息标 seen。
 */
fun buildChatItems(
    conversationId: Long,
    peerId: Long,
    confirmed: Collection<Message>,
    outgoing: Collection<OutgoingMessage>,
): List<ChatItem> {
    // The hash set makes each outgoing lookup constant time, so a local send the server already
    // confirmed is skipped.
    val confirmedIds = confirmed.mapTo(HashSet()) { it.clientId }
    val items = confirmed.map { m ->
        val isMine = m.senderId != peerId
        // Any sender other than the peer counts as mine, so confirmed own messages get SENT and
        // peer messages get null status.
        ChatItem(
            clientId = m.clientId,
            mine = isMine,
            kind = m.kind,
            text = m.text,
            sentAt = m.sentAt,
            recalled = m.recalled,
            status = if (isMine) SendStatus.SENT else null,
            error = null,
            mediaId = m.mediaId,
            durationMs = m.durationMs,
        )
    }
    // 按 conversationId 过滤：其他会话的 outgoing 不混入当前列表。
    val (timed, untimed) = outgoing.filter { it.conversationId == conversationId && it.clientId !in confirmedIds }
        .map { o ->
            ChatItem(
                clientId = o.clientId, mine = true, kind = o.kind, text = o.text,
                sentAt = o.sentAt, recalled = false, status = o.status, error = o.error,
                mediaId = o.mediaId,
                localMediaPath = o.localMediaPath,
                durationMs = o.durationMs,
                uploading = o.uploading,
            )
        }
        .partition { it.sentAt != null }

    // 没有发送时刻的项不参与排序，接在末尾。
    val sorted = (items + timed).sortedBy { it.sentAt } + untimed
    // 最后一条已发送且未撤回的本方消息标记为 seen。
    val seenMarkerIdx = sorted.indexOfLast { it.mine && it.status == SendStatus.SENT && !it.recalled }
    // For example, with mine SENT at 0, peer at 1 and mine recalled at 2, index 0 is marked; -1
    // returns the list unchanged.
    return if (seenMarkerIdx < 0) sorted
    else sorted.mapIndexed { i, item -> if (i == seenMarkerIdx) item.copy(seen = true) else item }
}
