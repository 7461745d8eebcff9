/*
 * Drives the screen for one group conversation: confirmed messages keyed by client id are merged
 * with the repository's outgoing queue, connection state and own user id into one `state` flow for
 * the UI. `init` subscribes to incoming messages, recalls, access changes, group events,
 * reconnects and typing signals for this group, and ignores them once the group is left.
 * `refreshNow` and `loadOlder` share one mutex and re-check left status and REMOVED access after
 * every network wait before writing. Composer actions send through the repository and then clear
 * the quote, and failed background actions become a one-shot notice.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.model.GroupAccess
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.remote.ApiException
import com.zalreria.chat.data.repository.ChatRepository
import com.zalreria.chat.data.repository.GroupRepository
import com.zalreria.chat.data.repository.PreparedMedia
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.ui.failureMessage
import com.zalreria.chat.ui.chat.ChatItem
import com.zalreria.chat.ui.chat.ChatViewModel
import com.zalreria.chat.ui.chat.ComposerHost
import com.zalreria.chat.ui.chat.QuotedMessage
import com.zalreria.chat.ui.chat.buildChatItems
import com.zalreria.chat.ui.chat.insertText
import com.zalreria.chat.ui.chat.mergeMessages
import com.zalreria.chat.ui.chat.toQuote
import com.zalreria.chat.ui.chat.withRecalls
import com.zalreria.chat.ui.stickers.StickerActions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GroupChatViewModel(
    val id: Long,
    internal val chat: ChatRepository,
    private val groups: GroupRepository,
    stickers: StickerRepository,
) : ComposerHost, ViewModel() {
    /**
     * The repository is told about typing only when the text itself changes, is non-empty and the
     * group allows sending.
     */
    override fun onInputChange(value: TextFieldValue) {
        // 只有正文变化才触发（纯选中不触发）；删空不发，不能发言时不发。
        if (value.text != input.text && value.text.isNotEmpty() && content.value.canSend) {
            chat.notifyTyping(id)
        }
        // The value is stored unconditionally, so cursor moves and edits still update the field
        // when nothing is reported.
        input = value
    }
    /**
     * The emoji goes through onInputChange, so it counts as typing under the same rules.
     */
    override fun insertEmoji(emoji: String) = onInputChange(insertText(input, emoji))

    /** 最近一次上报的已读消息。 */
    private var lastRead: Message? = null

    /** 页面状态（消息列表由 state 合成）。 */
    internal val content = MutableStateFlow(GroupChatState())

    /**
     * Sticker notices go into the same notice field as failed actions, so noticeShown clears both.
     */
    override val stickerActions: StickerActions = StickerActions(viewModelScope, stickers) { notice ->
        content.update { it.copy(notice = notice) }
    }

    /** 已确认消息，按设备生成 id 去重。 */
    internal val confirmed = MutableStateFlow<Map<String, Message>>(emptyMap())

    /**
     * Serialises refreshNow and the body of loadOlder, so a catch-up and a history page never
     * merge into confirmed at the same time.
     */
    private val loadLock = Mutex()

    /**
     * Holds one expiry job per typing user, and all access happens in viewModelScope coroutines.
     */
    internal val typingJobs = HashMap<Long, Job>()

    var input: TextFieldValue by mutableStateOf(TextFieldValue(""))
        internal set

    /**
     * This quote is attached to the next text, sticker or media send, and is cleared after that
     * send, by cancelReply, or when the quoted message is deleted.
     */
    var replying: QuotedMessage? by mutableStateOf(null)
        internal set

    /**
     * Rebuilt whenever any of the five flows emits. The upstream stays active for 5 s after the
     * last collector leaves, and the UI sees an empty GroupChatState until the first emission.
     */
    val state: StateFlow<GroupChatState> = combine(content, confirmed, chat.outgoing, chat.connectionState, chat.myId) { state, confirmed, outgoing, connection, myId ->
        state.copy(
            items = buildChatItems(
                conversationId = id,
                peerId = 0,
                confirmed = confirmed.values,
                outgoing = outgoing.values,
                myId = myId,
                group = true,
            ),
            connection = connection,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GroupChatState())

    init {
        // 登记当前群。
        chat.rememberGroup(id)

        // UNDISPATCHED runs the collector synchronously until its first suspension, so the
        // subscription exists before the constructor returns.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            FilteredMessageFlow(chat.incoming, this@GroupChatViewModel)
                .collect(MessageCollector(this@GroupChatViewModel))
        }

        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            FilteredRecallFlow(chat.recalls, this@GroupChatViewModel)
                .collect(RecallCollector(this@GroupChatViewModel))
        }

        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // A REMOVED entry clears the chat and marks it left, a DISSOLVED one marks it
            // dissolved, while the access check inside refreshNow stops stale group data from
            // being written.
            chat.groupAccess.collect(AccessCollector(this@GroupChatViewModel))
        }

        // 群事件后重新拉取。
        viewModelScope.launch {
            GroupEventFilterFlow(chat.groupEvents, this@GroupChatViewModel)
                .collectLatest(GroupEventHandler(this@GroupChatViewModel)::invoke)
        }

        // 重连后补齐。
        viewModelScope.launch {
            ConnectionStateFilterFlow(chat.connectionState.drop(1))
                .collect(ConnectionStateCollector(this@GroupChatViewModel))
        }

        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Each new signal restarts the user's window of ChatRepository.TYPING_TIMEOUT.
            GroupChatTypingFlow(chat.typing, this@GroupChatViewModel)
                .collect(TypingCollector(this@GroupChatViewModel, this))
        }
    }

    internal fun stopTyping(userId: Long) {
        // When called from the expiry job, this removes that job's own map entry, and cancelling a
        // job that is finishing anyway has no effect.
        typingJobs.remove(userId)?.cancel()
        content.update { it.copy(typers = it.typers - userId) }
    }

    fun refresh() {
        viewModelScope.launch {
            refreshNow()
        }
    }

    /**
     * Under the lock it checks that the conversation is still a group, loads the group header,
     * then fetches either the first page or everything after the newest confirmed message.
     */
    internal suspend fun refreshNow() {
        loadLock.withLock {
            // 已退出的群不再拉取。
            if (content.value.left) return
            try {
                val conversation = chat.conversation(id, false)
                // 目标不是群会话 → 当作已不可用。
                if (conversation == null || !conversation.isGroup) {
                    chat.removeGroup(id)
                    return
                }
                val group = groups.get(id)
                // 信任实时权限流：拉取期间可能已被移出。
                if (chat.groupAccess.value[id] == GroupAccess.REMOVED) return
                content.update {
                    it.copy(
                        group = group,
                        muted = conversation.muted,
                        error = null,
                        left = group.endedAt != null,
                    )
                }
                // The newest message by sentAt is the catch-up watermark. An empty map means
                // nothing has been loaded yet.
                val newest = confirmed.value.values.maxByOrNull { it.sentAt }
                if (newest == null) {
                    val page = chat.latestMessages(id)
                    // This re-check runs after the network wait, because the user may have left or
                    // been removed meanwhile.
                    if (!content.value.left && chat.groupAccess.value[id] != GroupAccess.REMOVED) {
                        confirmed.update { it.mergeMessages(page) }
                        // A short page means history is exhausted: 30 messages gives reachedStart
                        // = true, and exactly 50 allows another loadOlder.
                        content.update { it.copy(reachedStart = page.size < 50) }
                    }
                } else {
                    // 补齐时只补水位之后的撤回与消息。
                    val recalls = chat.recallsSince(id, newest.clientId)
                    if (!content.value.left && chat.groupAccess.value[id] != GroupAccess.REMOVED) {
                        confirmed.update { it.withRecalls(recalls) }
                        val page = chat.messagesAfter(id, newest.clientId)
                        if (!content.value.left && chat.groupAccess.value[id] != GroupAccess.REMOVED) {
                            confirmed.update { it.mergeMessages(page) }
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // Only these two codes count as the group being gone. Any other API error is shown
                // as a load error.
                if (e.code in setOf("group_not_found", "conversation_not_found")) {
                    chat.removeGroup(id)
                } else {
                    content.update { it.copy(error = failureMessage(e, "加载")) }
                }
            } catch (e: Exception) {
                content.update { it.copy(error = failureMessage(e, "加载")) }
            } finally {
                // This also runs when the try returns early after removeGroup, so the loading flag
                // is cleared.
                content.update { it.copy(loading = false) }
            }
        }
    }

    /** 分页加载更早消息。 */
    fun loadOlder() {
        val s = content.value
        if (s.loading || s.loadingOlder || s.reachedStart || s.left) return
        // The oldest confirmed message is the cursor. With no messages it returns before
        // loadingOlder is set.
        val cursor = confirmed.value.values.minByOrNull { it.sentAt } ?: return
        // The flag is set before launching, so a second call made right away is rejected by the
        // guard above.
        content.update { it.copy(loadingOlder = true, olderError = null) }
        viewModelScope.launch {
            try {
                loadLock.withLock {
                    // Returning here still runs the finally block, which clears loadingOlder.
                    if (content.value.left) return@withLock
                    val page = chat.messagesBefore(id, cursor.clientId)
                    // 等待历史页期间可能已退群或被移出；此时不能再用旧结果恢复消息。
                    if (!content.value.left && chat.groupAccess.value[id] != GroupAccess.REMOVED) {
                        confirmed.update { it.mergeMessages(page) }
                        content.update { it.copy(reachedStart = page.size < 50) }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                content.update { it.copy(olderError = failureMessage(e, "加载")) }
            } finally {
                content.update { it.copy(loadingOlder = false) }
            }
        }
    }

    override fun send() {
        val s = content.value
        // Sending needs both a sendable group state and a known own id. The body must also pass
        // ChatViewModel.canSend.
        if (!s.canSend || chat.myId.value == null) return
        val body = input.text
        if (!ChatViewModel.canSend(body)) return
        val reply = replying
        chat.sendText(id, body, reply?.clientId)
        // The field is cleared only after the repository accepts the text, and the pending message
        // then appears through chat.outgoing.
        input = TextFieldValue("")
        replying = null
    }

    override fun sendSticker(stickerId: String) {
        if (!content.value.canSend || chat.myId.value == null) return
        val reply = replying
        chat.sendSticker(id, stickerId, reply?.clientId)
        // Unlike send, the typed text is kept and only the quote is cleared.
        replying = null
        stickerActions.used(stickerId)
    }
    override fun sendMedia(prepared: PreparedMedia) {
        if (!content.value.canSend || chat.myId.value == null) {
            // A rejected send deletes the prepared file here. Otherwise the file goes to
            // chat.sendMedia.
            prepared.file.delete()
            return
        }
        val reply = replying
        chat.sendMedia(id, prepared, reply?.clientId)
        replying = null
    }

    fun retryMedia(clientId: String) {
        if (content.value.canSend) chat.retryMedia(clientId)
    }
    fun reply(item: ChatItem) {
        val s = content.value
        // Items without a sentAt, or already recalled, cannot be quoted.
        if (s.canSend && item.sentAt != null && !item.recalled) replying = item.toQuote()
    }

    override fun cancelReply() {
        replying = null
    }

    fun markRead(clientId: String) {
        val myId = chat.myId.value ?: return
        val candidate = confirmed.value[clientId] ?: return
        // 只标别人的消息。
        if (candidate.senderId == myId) return
        // 仅向前推进已读水位：不会把会话回退到更早的消息。
        val latest = lastRead
        // Example: lastRead has sentAt 100, so a candidate with 90 is skipped and one with 120 is
        // reported. An equal sentAt with a different id is also reported.
        if (clientId != lastRead?.clientId && (latest == null || latest.sentAt <= candidate.sentAt)) {
            lastRead = candidate
            chat.markRead(id, clientId)
        }
    }

    fun toggleMute() {
        action("免打扰设置") {
            // The new value is the inverse of the cached flag, and refreshNow then re-reads muted
            // from the server instead of setting it locally.
            chat.setMuted(id, !content.value.muted)
            refreshNow()
        }
    }

    fun recall(clientId: String) {
        // The confirmed map is not changed here.
        action("撤回") { chat.recall(clientId) }
    }

    fun delete(clientId: String) {
        action("删除") {
            chat.deleteMessage(id, clientId)
            // The local copy is removed only after the server delete succeeds. A failure keeps the
            // message and shows a notice.
            confirmed.update { it - clientId }
            if (replying?.clientId == clientId) replying = null
        }
    }

    fun noticeShown() {
        content.update { it.copy(notice = null) }
    }

    private fun action(name: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                content.update { it.copy(notice = failureMessage(e, name)) }
            }
        }
    }
}
