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
import com.zalreria.chat.data.remote.ConnectionState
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
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives one conversation: merges confirmed messages, outgoing bubbles and peer reads into
 * [state], pages history, sends, and in secret mode routes everything through
 * [SecretChatRepository].
 */
class ChatViewModel(
    private val conversationId: Long,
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
    private val peerId: Long = peer.id

    /**
     * Starts as the user handed in by the caller and is replaced only when `loadConversation` gets
     * a conversation with a non-null peer.
     */
    private val _peer = MutableStateFlow(peer)
    val peer: StateFlow<User> = _peer.asStateFlow()

    /** Peer presence and typing ([PeerActivity]). */
    private val activity = PeerActivity(viewModelScope)
    val peerStatus: StateFlow<PeerStatus> = activity.status

    /**
     * Null means the mute setting is not known yet; `toggleMute` does nothing until
     * `loadConversation` has filled it in.
     */
    private val _muted = MutableStateFlow<Boolean?>(null)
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
    private val peerReads = MutableStateFlow<Set<String>>(emptySet())

    /** Keeps first-page loads and catch-ups from interleaving. */
    private val loadMutex = Mutex()

    private val _replyingTo = MutableStateFlow<QuotedMessage?>(null)
    /** A frozen snapshot of the message being replied to, cleared on send or cancel. */
    val replyingTo: StateFlow<QuotedMessage?> = _replyingTo.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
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
    private val secretMessages = MutableStateFlow<List<SecretMessage>>(emptyList())
    /**
     * Filled only by the secret-mode collector in `init`; it stays null in normal mode.
     */
    private val _secretInfo = MutableStateFlow<SecretConversationRow?>(null)
    val secretInfo: StateFlow<SecretConversationRow?> = _secretInfo.asStateFlow()
    /** Safety code card content; null while the card is closed. */
    var safetyCode by mutableStateOf<String?>(null)
        private set
    /** Set once the secret chat has been ended. */
    var leftSecret by mutableStateOf(false)
        private set

    init {
        // Each collector unwraps `secrets` with `checkNotNull`, which throws
        // `IllegalStateException` when it is null, so secret mode only works with a repository
        // passed in.
        if (secret) {
            viewModelScope.launch { checkNotNull(secrets).failures.collect { failure -> _notice.value = failure.message } }
            viewModelScope.launch {
                checkNotNull(secrets).messages(conversationId).collect { rows -> secretMessages.value = rows }
            }
            viewModelScope.launch { checkNotNull(secrets).conversation(conversationId).collect { _secretInfo.value = it } }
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
        if (clientId == lastMarkedRead) return
        // An id with no confirmed message is ignored, for example a bubble that is still only
        // outgoing.
        val seen = confirmed.value[clientId] ?: return // not in our store
        val last = lastMarkedRead?.let { confirmed.value[it] }
        // Forward movement is decided by `sentAt`. With the last mark at sentAt 100, a message at
        // 90 is skipped, while one at 100 or 120 is sent and becomes the new mark.
        if (last == null || last.sentAt <= seen.sentAt) {
            lastMarkedRead = clientId
            chatRepository.markRead(conversationId, clientId)
        }
    }
    /**
     * Null until the first accepted mark, so the first known message always gets sent.
     */
    private var lastMarkedRead: String? = null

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
            chatRepository.incoming
                .filter { it.conversationId == conversationId }
                .collect { message -> add(listOf(message)) }
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            chatRepository.recalls
                .filter { it.conversationId == conversationId }
                .collect { recall -> applyRecalls(listOf(recall)) }
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Read receipts only accumulate here; `delete` is the only place the set is rewritten.
            chatRepository.peerReads
                .filter { it.conversationId == conversationId }
                .collect { receipt -> peerReads.update { it + receipt.clientId } }
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            chatRepository.presence
                .filter { it.userId == peerId }
                .collect { activity.presencePush(it) }
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            chatRepository.typing
                .filter { it.conversationId == conversationId && it.userId == peerId }
                .collect { activity.typingReceived() }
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
            // `Live` trigger a catch-up. Each catch-up runs in its own child coroutine so the
            // collector keeps receiving, and `loadMutex` runs overlapping catch-ups one after
            // another.
            chatRepository.connectionState.drop(1)
                .filter { it is ConnectionState.Live }
                .collect { launch { catchUp() } }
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
        if (secret) checkNotNull(secrets).enqueue(conversationId, "sticker", replyTo = replyTo, stickerId = stickerId)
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
                paging.update { it.copy(reachedStart = page.size < 50) }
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
            paging.update { it.copy(reachedStart = page.size < 50) }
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
    private suspend fun catchUp() {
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
    private suspend fun loadConversation() {
        try {
            // The presence request is taken before the fetch and passed to `listedPresence`
            // together with the presence the server lists.
            val requested = activity.presenceRequest()
            chatRepository.conversation(conversationId)?.also { conversation ->
                _peer.value = conversation.peer ?: return@also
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
    private fun add(messages: List<Message>) {
        if (messages.isNotEmpty()) confirmed.update { it.mergeMessages(messages) }
    }

    /** Applies recalls the caller just received or pulled. */
    private fun applyRecalls(recalls: List<Recall>) {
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
