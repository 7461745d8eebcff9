/*
 * Keeps one conversation's message list, composer and peer status in memory for the screen.
 * Repository push flows are filtered to this conversation and peer: messages and recalls go into
 * the `confirmed` map, read receipts go into `peerReads`, and presence and typing go to
 * `PeerActivity`. In normal mode, `normalState` combines those with outgoing bubbles, connection
 * and paging into one `ChatUiState`. In secret mode, `state` is built only from the rows the
 * secret repository emits. Page loads and reconnect catch-ups take `loadMutex` in turn, and the
 * push collectors are subscribed before the first load starts.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.local.SecretConversationRow
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.Recall
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.repository.ChatRepository
import com.zalreria.chat.data.repository.PreparedMedia
import com.zalreria.chat.data.repository.SecretChatRepository
import com.zalreria.chat.data.repository.SecretMessage
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.ui.failureMessage
import com.zalreria.chat.ui.stickers.StickerActions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import androidx.compose.ui.text.TextRange
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.OutgoingMessage
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.ui.messageSummary

/**
 * Drives one conversation: merges confirmed messages, outgoing bubbles and peer reads into
 * [state], pages history, sends, and in secret mode routes everything through
 * [SecretChatRepository].
 */
class ChatViewModel(
    internal val conversationId: Long,
    peer: User,
    private val chatRepository: ChatRepository,
    private val stickers: StickerRepository,
    /** Required when [secret] is true. */
    private val secrets: SecretChatRepository? = null,
    val secret: Boolean = false,
) : ViewModel(), ComposerHost {

    /**
     * Taken once from the constructor argument, so the presence and typing filters keep matching
     * the same user even after `loadConversation` replaces `_peer`.
     */
    internal val peerId: Long = peer.id

    /**
     * Starts as the user handed in by the caller and is replaced only when `loadConversation` gets
     * a conversation with a non-null peer.
     */
    private val _peer = MutableStateFlow(peer)
    val peer: StateFlow<User> = _peer.asStateFlow()

    /** Peer presence and typing ([PeerActivity]). */
    internal val activity = PeerActivity(viewModelScope)
    val peerStatus: StateFlow<PeerStatus> = activity.status

    /**
     * Null means the mute setting is not known yet; `toggleMute` does nothing until
     * `loadConversation` has filled it in.
     */
    internal val _muted = MutableStateFlow<Boolean?>(null)
    val muted: StateFlow<Boolean?> = _muted.asStateFlow()

    /**
     * Keyed by client id, so the same message arriving by push, by a page load or by catch-up
     * collapses into one entry through `mergeMessages`.
     */
    private val confirmed = MutableStateFlow<Map<String, Message>>(emptyMap())
    private data class Paging(
        val loading: Boolean = true,
        val loadingOlder: Boolean = false,
        val reachedStart: Boolean = false,
        val error: String? = null,
        val olderError: String? = null,
    )

    /**
     * `loading` starts true so the screen shows the first-page spinner before `loadLatest` has
     * even begun.
     */
    private val paging = MutableStateFlow(Paging())

    /** Client ids the peer is known to have read. */
    internal val peerReads = MutableStateFlow<Set<String>>(emptySet())

    /** Keeps first-page loads and catch-ups from interleaving. */
    private val loadMutex = Mutex()

    private val _replyingTo = MutableStateFlow<QuotedMessage?>(null)
    /** A frozen snapshot of the message being replied to, cleared on send or cancel. */
    val replyingTo: StateFlow<QuotedMessage?> = _replyingTo.asStateFlow()

    internal val _notice = MutableStateFlow<String?>(null)
    /** One-shot transient message (e.g. a recall or delete failure), cleared by [noticeShown]. */
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /** Composer text; the screen edits it through [onInputChange]. */
    var input by mutableStateOf(TextFieldValue(""))
        private set

    /**
     * Sticker failures are shown in the same one-shot notice slot as recall and delete failures.
     */
    override val stickerActions = StickerActions(viewModelScope, stickers) { _notice.value = it }

    // ───── secret mode ─────
    internal val secretMessages = MutableStateFlow<List<SecretMessage>>(emptyList())
    /**
     * Filled only by the secret-mode collector in `init`; it stays null in normal mode.
     */
    internal val _secretInfo = MutableStateFlow<SecretConversationRow?>(null)
    val secretInfo: StateFlow<SecretConversationRow?> = _secretInfo.asStateFlow()
    /** Safety code card content; null while the card is closed. */
    var safetyCode by mutableStateOf<String?>(null)
        private set
    /** Set once the secret chat has been ended. */
    var leftSecret by mutableStateOf(false)
        internal set

    init {
        // Each collector unwraps `secrets` with `checkNotNull`, which throws
        // `IllegalStateException` when it is null, so secret mode only works with a repository
        // passed in.
        if (secret) {
            viewModelScope.launch { checkNotNull(secrets).failures.collect(SecretFailureNoticeCollector(this@ChatViewModel)) }
            viewModelScope.launch {
                checkNotNull(secrets).messages(conversationId).collect(SecretMessagesCollector(this@ChatViewModel))
            }
            viewModelScope.launch { checkNotNull(secrets).conversation(conversationId).collect(SecretInfoCollector(this@ChatViewModel)) }
        }
    }

    /**
     * Fire-and-forget; failures are swallowed inside `loadConversation`, so the caller gets no
     * result.
     */
    fun refreshConversation() {
        viewModelScope.launch { loadConversation() }
    }

    /** Reports read progress up to a message. Sends only on forward movement. */
    fun markRead(clientId: String) {
        // In secret mode every call goes straight to the secret repository, without the duplicate
        // or forward-only checks below.
        if (secret) {
            secretAction("已读状态更新") { checkNotNull(secrets).markRead(conversationId, clientId) }
            return
        }
        // Repeated reports for the same message are dropped without touching the repository.
        if (clientId == lastMarkedRead?.clientId) return
        // An id with no confirmed message is ignored, for example a bubble that is still only
        // outgoing.
        val seen = confirmed.value[clientId] ?: return // not in our store
        val last = lastMarkedRead
        // Forward movement is decided by `sentAt`. With the last mark at sentAt 100, a message at
        // 90 is skipped, while one at 100 or 120 is sent and becomes the new mark.
        if (last == null || last.sentAt <= seen.sentAt) {
            lastMarkedRead = seen
            chatRepository.markRead(conversationId, clientId)
        }
    }
    /**
     * Null until the first accepted mark, so the first known message always gets sent.
     */
    private var lastMarkedRead: Message? = null

    /**
     * This must stay declared above `state`, because `state` reads it while the object is being
     * built. `WhileSubscribed(5_000)` keeps the upstream running for five seconds after the last
     * collector leaves, and it shows an empty `ChatUiState()` until the first combination. In
     * secret mode nothing collects it, so it never starts.
     */
    private val normalState: StateFlow<ChatUiState> = combine(
        confirmed, chatRepository.outgoing, chatRepository.connectionState, paging, peerReads
    ) { confirmedById, outgoing, connection, page, reads ->
        ChatUiState(
            buildChatItems(conversationId, peerId, confirmedById.values, outgoing.values, reads),
            page.loading, page.loadingOlder, page.reachedStart, page.error, connection, page.olderError,
        )
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000),
        ChatUiState(),
    )

    /** In secret mode the items come from the local secret messages only. */
    val state: StateFlow<ChatUiState> = if (secret) combine(secretMessages, chatRepository.connectionState) { m, conn ->
        ChatUiState(
            items = secretChatItems(m, peerId, checkNotNull(secrets)),
            loading = false,
            reachedStart = true,
            connection = conn,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
        ChatUiState()) else normalState

    /**
     * Runs after `state` is set up. It collects pushes, starts the first page and watches
     * reconnects.
     */
    init {
        // Started undispatched so these collectors are subscribed before the first load runs.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Pushes that arrive while the first page is loading still land, because both paths
            // merge into the same `confirmed` map by client id.
            ConversationMessageFlow(chatRepository.incoming, this@ChatViewModel)
                .collect(MessageCollector(this@ChatViewModel))
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            RecallFilterFlow(chatRepository.recalls, this@ChatViewModel)
                .collect(RecallCollector(this@ChatViewModel))
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Read receipts only accumulate here; `delete` is the only place the set is rewritten.
            ReadReceiptFilterFlow(chatRepository.peerReads, this@ChatViewModel)
                .collect(PeerReadsCollector(this@ChatViewModel))
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            PresenceFilterFlow(chatRepository.presence, this@ChatViewModel)
                .collect(PresenceCollector(activity))
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            TypingFilter(chatRepository.typing, this@ChatViewModel)
                .collect(TypingCollector(this@ChatViewModel))
        }
        // First page.
        if (!secret) {
            // Holding `loadMutex` means a reconnect catch-up waits until this page is in. It then
            // pages forward from the newest loaded message instead of loading the first page a
            // second time.
            viewModelScope.launch { loadMutex.withLock { loadLatest() } }
        }
        // Catch up after each reconnect.
        viewModelScope.launch {
            // `drop(1)` skips the value seen when collection starts, so only later moves into
            // CONNECTED trigger a catch-up (none in secret mode) and a conversation reload, which
            // runs in its own child coroutine. `loadMutex` runs overlapping catch-ups one after
            // another.
            ConnectedStateFlow(chatRepository.connectionState.drop(1))
                .collect(ConnectionStateCollector(this, this@ChatViewModel))
        }
    }

    /**
     * Typing is reported only when the text itself changes and is not empty. Moving the cursor or
     * clearing the field sends nothing.
     */
    override fun onInputChange(value: TextFieldValue) {
        val changed = value.text != input.text
        input = value
        if (changed && value.text.isNotEmpty()) {
            chatRepository.notifyTyping(conversationId)
        }
    }

    /** Inserts a picked emoji at the cursor. */
    override fun insertEmoji(emoji: String) = onInputChange(insertText(input, emoji))

    /**
     * The field is cleared and the quote consumed before handing off, so the same text and reply
     * are not queued twice.
     */
    override fun send() {
        val text = input.text
        if (!canSend(text)) return
        input = TextFieldValue("")
        val replyTo = takeReply()
        if (secret) { checkNotNull(secrets).enqueue(conversationId, "text", text, replyTo); return }
        chatRepository.sendText(conversationId, text, replyTo)
    }

    /**
     * The sticker is recorded as used on both the secret and the normal path.
     */
    override fun sendSticker(stickerId: String) {
        val replyTo = takeReply()
        if (secret) checkNotNull(secrets).enqueue(conversationId, "sticker", replyToId = replyTo, stickerId = stickerId)
        else chatRepository.sendSticker(conversationId, stickerId, replyTo)
        stickerActions.used(stickerId)
    }

    override fun sendMedia(prepared: PreparedMedia) {
        val replyTo = takeReply()
        if (secret) checkNotNull(secrets).enqueueMedia(conversationId, prepared, replyTo) else chatRepository.sendMedia(conversationId, prepared, replyTo)
    }

    /** Quote [item] into the composer. Only a sent, unrecalled message can be quoted. */
    fun startReply(item: ChatItem) {
        // `toQuote` takes a snapshot, so later edits to the list do not change the quote. Unsent
        // items (null `sentAt`) and recalled ones are ignored.
        if (item.sentAt != null && !item.recalled) _replyingTo.value = item.toQuote()
    }

    override fun cancelReply() {
        _replyingTo.value = null
    }

    /**
     * `getAndUpdate` returns the quote and clears it in one step, so a reply is attached to
     * exactly one send.
     */
    private fun takeReply(): String? = _replyingTo.getAndUpdate { null }?.clientId

    /**
     * Nothing changes locally here. The message only shows as recalled once a `Recall` comes
     * through the recalls collector or through catch-up.
     */
    fun recall(clientId: String) {
        viewModelScope.launch {
            try {
                chatRepository.recall(clientId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _notice.value = failureMessage(error, "撤回")
            }
        }
    }

    /** Deletes a message; in secret mode the deletion is queued in the secret repository. */
    fun delete(clientId: String) {
        // Secret deletions are only queued, with no local removal or read-set adjustment here.
        if (secret) { checkNotNull(secrets).enqueueDelete(conversationId, clientId); return }
        viewModelScope.launch {
            try {
                chatRepository.deleteMessage(conversationId, clientId)
                // The displayed list is captured before the confirmed entry is removed, so it
                // still contains `clientId` when `peerReadsAfterDelete` reworks the read set.
                val displayed = state.value.items
                peerReads.update { peerReadsAfterDelete(displayed, it, clientId) }
                confirmed.update { it - clientId }
                // A quote pointing at the deleted message would otherwise stay in the composer.
                if (_replyingTo.value?.clientId == clientId) _replyingTo.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _notice.value = failureMessage(error, "删除")
            }
        }
    }

    fun noticeShown() {
        _notice.value = null
    }

    /**
     * The switch is not flipped optimistically. `_muted` changes only after `setMuted` returns,
     * and a failure leaves it as it was.
     */
    fun toggleMute() {
        val current = _muted.value ?: return
        val next = !current
        viewModelScope.launch {
            try {
                chatRepository.setMuted(conversationId, next)
                _muted.value = next
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _notice.value = failureMessage(error, "免打扰设置")
            }
        }
    }

    /** Retries a failed media upload. */
    fun retryMedia(clientId: String) {
        // The secret retry is asynchronous and reports failure through the notice; the normal
        // retry is a plain call.
        if (secret) { secretAction("发送") { checkNotNull(secrets).retryMedia(clientId) }; return }
        chatRepository.retryMedia(clientId)
    }

    /** Runs a secret-mode action and shows a notice if it fails. */
    private fun secretAction(action: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _notice.value = failureMessage(error, action)
            }
        }
    }

    /** Sets the disappearing-message timer. */
    fun changeTimer(seconds: Int) { checkNotNull(secrets).enqueueTimer(conversationId, seconds) }

    /**
     * `leftSecret` is set only if `end` returns without throwing, because it follows in the same
     * block.
     */
    fun endSecret() { secretAction("删除加密聊天") { checkNotNull(secrets).end(conversationId); leftSecret = true } }

    /**
     * On failure `safetyCode` stays null, so the card stays closed and a notice is shown instead.
     */
    fun showSafetyCode() { secretAction("安全码加载") { safetyCode = checkNotNull(secrets).safetyCode(peerId) } }
    fun closeSafetyCode() { safetyCode = null }

    /** Local file for a secret media item. */
    suspend fun secretMediaFile(id: String): String = checkNotNull(secrets).mediaFile(id)

    /** Retry after a failed first load. */
    fun retryLoad() {
        // Secret messages come from local storage, so retrying only refreshes the conversation
        // details.
        if (secret) { refreshConversation(); return }
        viewModelScope.launch { loadMutex.withLock { loadLatest() } }
    }

    /**
     * This ignores secret mode, and it also ignores calls while the first page or an older page is
     * loading, or once the start is reached.
     */
    fun loadOlder() {
        if (secret) return
        val current = paging.value
        if (current.loading || current.loadingOlder || current.reachedStart) return
        // Page back from the oldest confirmed message.
        val oldest = confirmed.value.values.minByOrNull { it.sentAt } ?: return
        // The flag is set synchronously before launching, so a second call in the same frame is
        // rejected by the guard above.
        paging.update { it.copy(loadingOlder = true, olderError = null) }
        viewModelScope.launch {
            try {
                val page = chatRepository.messagesBefore(conversationId, oldest.clientId)
                add(page)
                // A page shorter than 50 means the start has been reached.
                paging.update { it.copy(reachedStart = page.size < ChatRepository.PAGE_SIZE) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                paging.update { it.copy(olderError = failureMessage(error, "加载")) }
            } finally {
                // Runs on success, failure and cancellation alike, so the older-page spinner
                // cannot get stuck.
                paging.update { it.copy(loadingOlder = false) }
            }
        }
    }

    /**
     * Every caller already holds `loadMutex`: the first load, `retryLoad` and `catchUpLocked`.
     */
    private suspend fun loadLatest() {
        paging.update { it.copy(loading = true, error = null) }
        try {
            val page = chatRepository.latestMessages(conversationId)
            add(page)
            // A page shorter than 50 means the start has been reached.
            paging.update { it.copy(reachedStart = page.size < ChatRepository.PAGE_SIZE) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only this first-page error blocks the list; a later successful catch-up also clears
            // it.
            paging.update { it.copy(error = failureMessage(error, "加载")) }
        } finally {
            paging.update { it.copy(loading = false) }
        }
    }

    /** Fetches recalls and messages after the newest message we hold; with nothing held, loads
     *  the first page. */
    internal suspend fun catchUp() {
        loadMutex.withLock { catchUpLocked() }
    }

    private suspend fun catchUpLocked() {
        // With nothing confirmed yet, for example after a failed first load, catch-up falls back
        // to a full first-page load.
        val newest = confirmed.value.values.maxByOrNull { it.sentAt } ?: return loadLatest()
        try {
            // Recalls are applied before new messages are added, and both are fetched relative to
            // the same newest message held.
            applyRecalls(chatRepository.recallsSince(conversationId, newest.clientId))
            add(chatRepository.messagesAfter(conversationId, newest.clientId))
            // A successful catch-up clears any error left by a failed first load.
            paging.update { it.copy(error = null) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Ignored; the next reconnect runs catch-up again.
        }
    }

    /** Refreshes the peer, the mute switch, the peer's read marker and presence. */
    internal suspend fun loadConversation() {
        try {
            // The presence request is taken before the fetch and passed to `listedPresence`
            // together with the presence the server lists.
            val requested = activity.presenceRequest()
            chatRepository.conversation(conversationId)?.also { conversation ->
                conversation.peer?.let { _peer.value = it }
                _muted.value = conversation.muted
                // The server's last-read marker joins the pushed receipts in the same set.
                conversation.peerLastReadClientId?.let { last -> peerReads.update { it + last } }
                activity.listedPresence(conversation.peerPresence, requested)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failure leaves the peer as navigation handed it over.
        }
    }

    /**
     * An empty page is skipped, so `confirmed` is not rebuilt or re-emitted for nothing.
     */
    internal fun add(messages: List<Message>) {
        if (messages.isNotEmpty()) confirmed.update { it.mergeMessages(messages) }
    }

    /** Applies recalls the caller just received or pulled. */
    internal fun applyRecalls(recalls: List<Recall>) {
        if (recalls.isEmpty()) return
        confirmed.update { it.withRecalls(recalls) }
        // A replied-to message recalled out from under the composer: drop the quote.
        val ids = recalls.mapTo(HashSet()) { it.clientId }
        _replyingTo.value?.let { quote ->
            if (quote.clientId in ids) {
                _replyingTo.value = null
            }
        }
    }

    /**
     * `RECALL_WINDOW_MS` works out to 2 × 60,000 = 120,000 ms.
     */
    companion object {
        /** Longest text the composer will send. */
        const val MAX_TEXT_LENGTH = 4_000

        /** How long after sending a message can still be recalled. */
        const val RECALL_WINDOW_MS = 2 * 60_000L

        /**
         * Blank text, such as only spaces or newlines, is refused. Length counts UTF-16 chars, so
         * 4,000 passes and 4,001 is refused.
         */
        fun canSend(text: String) = text.isNotBlank() && text.length <= MAX_TEXT_LENGTH
    }
}

/*
 * Pure helpers that turn server-confirmed messages and local outgoing messages into the chat
 * screen's item list, and derive per-item UI decisions from it. Incoming data flows through
 * mergeMessages and withRecalls into a clientId-keyed map. buildChatItems combines that map with
 * the unconfirmed outgoing overlay into one ordered list, marking peer-read bubbles and refreshing
 * quotes. The menu, delete-prompt, quote, read-target and text-insertion helpers then work on
 * single items, rows or the composer value.
 */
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
    val recall = !item.secret && item.mine && sentAt != null && now - sentAt <= ChatViewModel.RECALL_WINDOW_MS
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
internal fun ChatItem.toQuote() = QuotedMessage(clientId, !mine, kind, text, recalled, senderName = sender?.displayName)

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
internal fun Map<String, Message>.mergeMessages(messages: List<Message>): Map<String, Message> {
    val current = this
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
internal fun Map<String, Message>.withRecalls(recalls: List<Recall>): Map<String, Message> {
    val current = this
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
                    senderName = it.sender?.displayName,
                )
            },
            stickerId = message.stickerId,
            // 群聊中带上发送方 id；私聊不带。
            senderId = if (group) message.senderId else null,
            sender = message.sender,
            group = group,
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
            senderId = if (group) myId else null,
            group = group,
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
        if (read || refreshedQuote != item.quote) item.copy(read = read, quote = refreshedQuote) else item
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
