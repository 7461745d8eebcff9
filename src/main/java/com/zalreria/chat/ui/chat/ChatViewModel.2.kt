/*
 * Pure helpers that turn server-confirmed messages and local outgoing messages into the chat
 * screen's item list, and derive per-item UI decisions from it. Incoming data flows through
 * mergeMessages and withRecalls into a clientId-keyed map. buildChatItems combines that map with
 * the unconfirmed outgoing overlay into one ordered list, marking peer-read bubbles and refreshing
 * quotes. The menu, delete-prompt, quote, read-target and text-insertion helpers then work on
 * single items, rows or the composer value.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.OutgoingMessage
import com.zalreria.chat.data.model.Recall
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.ui.messageSummary

/** 消息气泡上下文菜单可出现的动作；不符合的动作不显示（而非禁用）。 */
internal fun messageActions(item: ChatItem, now: Long): MessageActions {
    // System rows and recalled messages offer no action at all.
    if (item.systemText != null) return MessageActions(false, false, false, false)
    if (item.recalled) return MessageActions(false, false, false, false)
    val sentAt = item.sentAt
    // Delivered means a sentAt exists. The recall window is inclusive: sentAt 1_000 with now
    // 121_000 gives exactly 120_000 ms, so recall is still offered.
    val delivered = sentAt != null
    val copy = item.kind == MessageKind.TEXT && !item.text.isNullOrEmpty()
    // 撤回：仅自己的、非加密的已送达消息，且在发送后 2 分钟内。
    val recall = !item.secret && item.mine && sentAt != null && now - sentAt <= 120_000L
    // 删除：加密消息、已送达消息或发送失败的消息。
    val delete = item.secret || sentAt != null || item.status == SendStatus.FAILED
    // Forwarding needs something to resend: a sticker id, or for a non-secret image either a
    // server media id or a local file.
    val forward = when (item.kind) {
        MessageKind.STICKER -> item.stickerId != null
        MessageKind.IMAGE -> !item.secret && (item.mediaId != null || item.localMediaPath != null)
        else -> false
    }
    return MessageActions(delivered, copy, recall, delete, forward)
}

/** 「删除」确认框中正文的提示文案。 */
internal fun deleteConfirmText(item: ChatItem): String = when {
    // Branch order matters: a secret message gets the both-sides text even when it also has a
    // sentAt.
    item.secret -> "将同时从双方的聊天记录中删除。"
    item.sentAt != null -> "仅从你的聊天记录中删除，对方仍可看到。"
    item.maybeOnServer -> "该消息的发送结果未知，对方可能已收到。删除后将不再重新发送，仅从你的聊天记录中删除。"
    else -> "该消息未发送成功，删除后将不再重新发送。"
}

/**
 * The second field is the negation of mine, matching how buildChatItems fills it from senderId for
 * server quotes.
 */
internal fun ChatItem.toQuote() = QuotedMessage(clientId, !mine, kind, text, recalled, sender = sender?.displayName)

/** 引用条中展示的原文摘要。 */
internal fun quoteSummary(quote: QuotedMessage): String {
    // Deleted is checked before recalled, so an original that is both shows as deleted.
    if (quote.deleted) return "原消息已删除"
    if (quote.recalled) return "原消息已撤回"
    // 引用条作为单行展示，换行以空格呈现。
    return messageSummary(quote.kind, quote.text).replace('\n', ' ')
}

/**
 * 在光标处插入 [inserted]，替换当前选区；选区两端先排序并限制在文本范围内，
 * 插入后光标落在插入内容之后。
 */
internal fun insertText(value: TextFieldValue, inserted: String): TextFieldValue {
    // Sorting first handles a backwards selection, and clamping handles one past the end. Text
    // "abc", selection (5,1), inserted "x": s=1, e=3, result "ax", cursor 2.
    val s = minOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    val e = maxOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    return TextFieldValue(
        value.text.replaceRange(s, e, inserted).toString(),
        TextRange(s + inserted.length),
    )
}


/** 合并服务端确认的消息；已撤回的现有消息不会被未撤回的版本覆盖。 */
internal fun mergeMessages(current: Map<String, Message>, messages: List<Message>): Map<String, Message> {
    // A recalled existing copy beats an unrecalled incoming one, so a late echo cannot restore
    // recalled content. Duplicate clientIds in messages keep the last.
    val incoming = messages.associateBy( { it.clientId }, { message ->
        val existing = current[message.clientId]
        if (existing?.recalled == true && !message.recalled) existing else message
    } )
    // Map plus replaces entries on equal keys and adds new ones; nothing in current is removed.
    return current + incoming
}

/** 为收到撤回通知的消息补入撤回时间，并清除其内容。 */
internal fun withRecalls(current: Map<String, Message>, recalls: List<Recall>): Map<String, Message> {
    // Only messages already in current change; recalls for unknown ids are ignored.
    val byClientId = recalls.associateBy { it.clientId }
    return current.mapValues { (clientId, message) ->
        val recall = byClientId[clientId]
        // An already-recalled message keeps its original recalledAt.
        if (recall == null || message.recalled) message
        else message.copy(text = null, mediaId = null, replyToId = null, stickerId = null, recalledAt = recall.recalledAt)
    }
}

/** 删除的消息是对方的已读指针时，把其前一条消息也标为已读，使已读状态不丢失。 */
internal fun peerReadsAfterDelete(items: List<ChatItem>, peerReads: Set<String>, deleted: String): Set<String> {
    // Items [a,b,c], peerReads {c}, deleting c gives {b,c}. If the deleted id is first or absent,
    // the set is unchanged.
    if (deleted !in peerReads) return peerReads
    val index = items.indexOfFirst { it.clientId == deleted }
    if (index <= 0) return peerReads
    return peerReads + items[index - 1].clientId
}

internal fun buildChatItems(
    conversationId: Long,
    peerId: Long,
    confirmed: Collection<Message>,
    outgoing: Collection<OutgoingMessage>,
    /** 对方已读的消息 clientId；私聊中最后一条已读消息及其之前自己发出的已送达消息都标为「已读」。 */
    peerReads: Set<String> = emptySet(),
    myId: Long? = null,
    group: Boolean = false,
): List<ChatItem> {
    // Outgoing entries whose clientId the server has confirmed are hidden, so a message never
    // shows twice.
    val confirmedIds = confirmed.map { it.clientId }.toSet()
    val confirmedChat = confirmed.map { message ->
        val mine = if (group) myId != null && message.senderId == myId else message.senderId != peerId
        ChatItem(
            clientId = message.clientId,
            mine = mine,
            kind = message.kind,
            text = message.text,
            sentAt = message.sentAt,
            recalled = message.recalled,
            status = if (mine) SendStatus.SENT else null,
            mediaId = message.mediaId,
            durationMs = message.durationMs,
            replyToId = message.replyToId,
            quote = message.replyTo?.let {
                // The second field is true when the quoted sender is the other side. In a group
                // with no myId, every sender counts as the other side.
                QuotedMessage(
                    it.clientId,
                    if (group) myId == null || it.senderId != myId else it.senderId == peerId,
                    it.kind,
                    it.text,
                    it.recalled,
                    sender = it.sender?.displayName,
                )
            },
            stickerId = message.stickerId,
            // 群聊中带上发送方 id；私聊不带。
            senderUserId = if (group) message.senderId else null,
            sender = message.sender,
            showSender = group,
        )
    }
    val overlayChat = outgoing
        .filter { it.conversationId == conversationId }
        .filter { it.clientId !in confirmedIds }
        .map { ChatItem(
            clientId = it.clientId,
            mine = true,
            kind = it.kind,
            text = it.text,
            sentAt = it.sentAt,
            recalled = it.recalledAt != null,
            status = it.status,
            errorCode = it.errorCode,
            maybeOnServer = it.status == SendStatus.FAILED && it.maybeOnServer,
            retryOnReconnect = it.retryOnReconnect,
            mediaId = it.mediaId,
            localMediaPath = it.localMediaPath,
            durationMs = it.durationMs,
            uploading = it.uploading,
            replyToId = it.replyToId,
            stickerId = it.stickerId,
            senderUserId = if (group) myId else null,
            showSender = group,
        ) }
    // 已有 sentAt 的消息按时间排序；尚无 sentAt 的待发送消息保持原有顺序并置底。
    val acknowledged = confirmedChat + overlayChat.filter { it.sentAt != null }
    // Pending items follow the time-sorted part in their original order. sortedBy is stable, so
    // equal timestamps keep confirmed items before overlay items.
    val pendingOverlay = overlayChat.filter { it.sentAt == null }
    val base = acknowledged.sortedBy { it.sentAt } + pendingOverlay
    // 对方最后已读的消息位置；其之前（含）自己发出的已送达消息标为已读。
    val readIndex = base.indexOfLast { it.clientId in peerReads }
    // 引用的原消息在当前列表中时，按原消息重新生成引用；否则保留已有的引用快照。
    val byId = base.associateBy { it.clientId }
    // readIndex is -1 when no read id is present, so nothing is marked. Base [m1 mine SENT, p1, m2
    // mine SENT] with peerReads {p1} gives readIndex 1: m1 is read, m2 is not.
    return base.mapIndexed { index, item ->
        val read = !group && index <= readIndex && item.mine && item.status == SendStatus.SENT
        // If the original is in the list, the quote is rebuilt from it, so a later recall shows in
        // the quote bar.
        val refreshedQuote = item.replyToId?.let { byId[it]?.toQuote() } ?: item.quote
        // The same instance is returned when nothing changed.
        if (read || refreshedQuote != item.quote) item.copy(readByPeer = read, quote = refreshedQuote) else item
    }
}

/**
 * The rows are newest first. Rows before firstVisible are skipped and non-bubble rows ignored,
 * giving the newest visible peer message's clientId, or null.
 */
internal fun readTarget(newestFirst: List<ChatRow>, firstVisible: Int): String? {
    return newestFirst.asSequence()
        .drop(firstVisible)
        .mapNotNull { (it as? ChatRow.Bubble)?.item }
        .firstOrNull { !it.mine }?.clientId
}
