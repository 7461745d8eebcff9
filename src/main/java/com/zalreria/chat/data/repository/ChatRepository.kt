/*
 * Keeps one in-memory view of a chat session: HTTP calls supply history and conversation lists,
 * while socket callbacks during runSession are fanned out to hot flows for messages, reads,
 * recalls, presence and typing. Outgoing messages live in a map keyed by clientId. Each one moves
 * from SENDING, through an optional upload job and a socket send, to SENT on an ack, or to FAILED
 * on an error frame, a rejected send or an ack timeout. Per-conversation group access gates
 * sending, typing and read marks, and groupRevision and sessionEpoch let conversations() ignore
 * stale fetches. Foreground changes are delayed by a grace period and reported over the socket,
 * and everything session-scoped is cleared when runSession ends.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.GroupAccess
import com.zalreria.chat.data.model.GroupEvent
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.OutgoingMessage
import com.zalreria.chat.data.model.Presence
import com.zalreria.chat.data.model.ReadReceipt
import com.zalreria.chat.data.model.Recall
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.data.model.Typing
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.ApiException
import com.zalreria.chat.data.remote.ChatSocket
import com.zalreria.chat.data.remote.ConnectionState
import com.zalreria.chat.data.remote.dto.AckFrame
import com.zalreria.chat.data.remote.dto.ErrorFrame
import com.zalreria.chat.data.remote.dto.ReadFrame
import com.zalreria.chat.data.remote.dto.RecallFrame
import com.zalreria.chat.data.remote.dto.RecalledFrame
import com.zalreria.chat.data.remote.dto.SendFrame
import com.zalreria.chat.data.remote.dto.StateFrame
import com.zalreria.chat.data.remote.dto.TypingFrame
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 单一数据源:HTTP 负责历史与会话列表,WebSocket 负责实时推送。
 * 另外持有一份「发送中/发送失败」的内存层。
 *
 * 发送帧与帧监听只绑在 [runSession] 的作用域里。
 */
class ChatRepository(
    private val api: ApiClient,
    internal val socket: ChatSocket,
    private val scope: CoroutineScope,
    private val ackTimeout: Duration = 10.seconds,
    /** 生成一次发送的身份,默认是随机 UUID。 */
    private val newClientId: () -> String = { UUID.randomUUID().toString() },
    private val now: () -> Long = System::currentTimeMillis,
    private val mediaRepository: MediaRepository = MediaRepository(api),
    /** 一条带媒体的消息被撤回时触发,参数是媒体标识。 */
    private val onMediaRecalled: (mediaId: Long) -> Unit = {},
    /** 切到后台这么久后才向服务器报告后台,并在未保活时断开连接。 */
    private val backgroundGrace: Duration = 10.seconds,
    initiallyForeground: Boolean = true,
) {

    /** 端到端加密会话的存储层,启动后挂接;为 null 时会话列表不做加密会话同步。 */
    var secrets: SecretChatRepository? = null

    // Exposes the socket's own state flow directly; nothing in this class writes it.
    val connectionState: StateFlow<ConnectionState> = socket.state

    // Set to the ownerId when runSession starts and back to null in its finally; conversations()
    // stamps it onto every fetched item.
    private val _myId = MutableStateFlow<Long?>(null)

    /** 当前会话的登录身份,会话外为 null。 */
    val myId: StateFlow<Long?> = _myId.asStateFlow()

    /** 本次会话里见过的群,用于识别列表里消失的群与群相关的错误帧。 */
    internal val knownGroups = ConcurrentHashMap.newKeySet<Long>()
    // Bumped by every group change and at session end; conversations() compares it before and
    // after its fetch, so a list fetched while a group changed does not overwrite the newer group
    // state.
    private val groupRevision = AtomicLong()
    // Incremented once when a session starts and once when it ends, so a fetch that spans either
    // boundary sees a different value and skips group reconciliation.
    private val sessionEpoch = AtomicLong()

    /** 群的可用状态:活跃、已被移出或已解散。 */
    internal val _groupAccess = MutableStateFlow<Map<Long, GroupAccess>>(emptyMap())
    // Ids missing from the map have no known state; the send, typing and read checks treat a
    // missing entry like ACTIVE because they reject only REMOVED and DISSOLVED.
    val groupAccess: StateFlow<Map<Long, GroupAccess>> = _groupAccess.asStateFlow()
    // With no replay, events emitted while nobody collects are dropped; emit suspends only when a
    // collector leaves 64 events unread.
    private val _groupEvents = MutableSharedFlow<GroupEvent>(extraBufferCapacity = 64)
    val groupEvents: SharedFlow<GroupEvent> = _groupEvents.asSharedFlow()

    // Each change replaces the whole immutable map through update, which retries on contention, so
    // concurrent writers do not lose each other's entries.
    internal val _outgoing = MutableStateFlow<Map<String, OutgoingMessage>>(emptyMap())
    // SENT entries stay here until they are discarded, their group is removed, or the session
    // ends.
    val outgoing: StateFlow<Map<String, OutgoingMessage>> = _outgoing.asStateFlow()

    /** 实时收到的消息;加密会话的消息经 [publishSecret] 送入。 */
    internal val _incoming = MutableSharedFlow<Message>(extraBufferCapacity = 256)
    // Socket messages are emitted as received; only publishSecret sets secret.
    val incoming: SharedFlow<Message> = _incoming.asSharedFlow()

    /**
     * 任何「这个会话该拉新消息了/列表该刷新了」的信号。只携带会话 id,
     * 消费者用既有接口去拉即可。
     */
    internal val _conversationChanges = MutableSharedFlow<Long>(extraBufferCapacity = 64)
    // A single event can produce more than one signal here, e.g. a group removal emits both a
    // GroupEvent and this id, so consumers should tolerate repeats.
    val conversationChanges: SharedFlow<Long> = _conversationChanges.asSharedFlow()

    internal val _peerReads = MutableSharedFlow<ReadReceipt>(extraBufferCapacity = 64)
    val peerReads: SharedFlow<ReadReceipt> = _peerReads.asSharedFlow()

    // Only onRecalled emits here; recallsSince returns its list without emitting.
    private val _recalls = MutableSharedFlow<Recall>(extraBufferCapacity = 64)
    val recalls: SharedFlow<Recall> = _recalls.asSharedFlow()

    internal val _presence = MutableSharedFlow<Presence>(extraBufferCapacity = 64)
    val presence: SharedFlow<Presence> = _presence.asSharedFlow()

    internal val _typing = MutableSharedFlow<Typing>(extraBufferCapacity = 64)
    val typing: SharedFlow<Typing> = _typing.asSharedFlow()

    /** 每个会话上次成功发出 `typing` 帧的时间(毫秒),供 [notifyTyping] 节流。 */
    private val typingSentAt = ConcurrentHashMap<Long, Long>()
    // Guards setForeground, setKeepAlive and the delayed pause job, so reportedForeground,
    // keepAlive and socket activity always change together.
    private val stateLock = Any()
    // The app's last foreground report; report changes it, and syncState reads it as the target to
    // send.
    @Volatile private var reportedForeground = initiallyForeground
    // What the server last accepted through a StateFrame; starts true and is reset from the
    // connection's background flag on every new connection.
    @Volatile internal var serverForeground = true
    // Serializes syncState, so two concurrent reports cannot both compare against the same stale
    // serverForeground.
    internal val stateSendLock = Mutex()

    // Starting in the background skips the grace delay: the socket is flagged and made inactive at
    // once. No StateFrame is sent here; onConnected aligns it later from the connection's flag.
    init {
        socket.background = !reportedForeground
        if (!reportedForeground) socket.setActive(false)
    }

    // Does nothing outside a session or in a removed or dissolved group. Throttle example: after a
    // frame at 10000 ms, a call at 12999 ms returns because 2999 < 3000, and a call at 13000 ms
    // sends again.
    fun notifyTyping(conversationId: Long) {
        val groupState = _groupAccess.value[conversationId]
        if (groupState == GroupAccess.REMOVED || groupState == GroupAccess.DISSOLVED) return
        val s = sessionScope ?: return
        val at = now()
        val last = typingSentAt[conversationId]
        // 同一会话在 TYPING_INTERVAL 内最多发一帧
        if (last != null && at - last < TYPING_INTERVAL.inWholeMilliseconds) return
        // UNDISPATCHED starts send on the caller's thread, so the frame is attempted before this
        // function returns unless send suspends.
        s.launch(start = CoroutineStart.UNDISPATCHED) {
            if (socket.send(TypingFrame(conversationId))) {
                // Records the time taken before the send, and only if the socket accepted the
                // frame; after a rejected frame the next call tries again at once.
                typingSentAt[conversationId] = at
            }
        }
    }

    // Goes straight to the API; no local map or flow reflects the change.
    suspend fun setMuted(conversationId: Long, muted: Boolean) {
        api.setMuted(conversationId, muted)
    }

    // Any pending pause is cancelled first, so going to the background and back within
    // backgroundGrace reports nothing to the server. Foreground is reported and activated
    // immediately; background is only scheduled.
    fun setForeground(foreground: Boolean) = synchronized(stateLock) {
        pauseJob?.cancel()
        pauseJob = null
        if (foreground) {
            report(true)
            socket.setActive(true)
        } else {
            // Runs on the long-lived scope rather than the session scope, so the grace timer also
            // runs between sessions.
            pauseJob = scope.launch {
                delay(backgroundGrace)
                synchronized(stateLock) {
                    // Rechecked under the lock: if a setForeground call cancelled this job while
                    // it waited for the lock, the newer state wins and this stale pause does
                    // nothing.
                    if (!isActive) return@launch
                    report(false)
                    // With keepAlive on, the connection stays open in the background; a later
                    // setKeepAlive(false) closes it if the app is still reported as background.
                    if (!keepAlive) socket.setActive(false)
                }
            }
        }
    }

    // 只控制连接是否保持,不向服务器报告前后台。
    fun setKeepAlive(on: Boolean) = synchronized(stateLock) {
        // Turning keepAlive off during the grace period leaves the socket active, because
        // reportedForeground is still true; the pause job closes it when it fires.
        keepAlive = on
        if (on) socket.setActive(true)
        else if (!reportedForeground) socket.setActive(false)
    }

    // Does nothing when the state is unchanged, so repeated foreground calls do not relaunch
    // syncState. Outside a session only the local flag and the socket's background flag change;
    // the server is aligned on the next onConnected.
    private fun report(foreground: Boolean) {
        if (reportedForeground == foreground) return
        reportedForeground = foreground
        socket.background = !foreground
        sessionScope?.launch { syncState() }
    }

    // Reads the latest target under the lock instead of a captured value, so a burst of reports
    // collapses: e.g. false then true before the lock is taken sends nothing when the server
    // already holds true.
    internal suspend fun syncState() = stateSendLock.withLock {
        val target = reportedForeground
        if (target == serverForeground) return@withLock
        // serverForeground changes only when the socket accepted the frame; after a rejected send
        // the two values stay different, so the next report or connection tries again.
        if (socket.send(StateFrame(target))) serverForeground = target
    }
    // The delayed background report scheduled by setForeground; read and replaced only under
    // stateLock.
    private var pauseJob: Job? = null
    @Volatile private var keepAlive = false

    // Non-null only while runSession is inside socket.run; methods that launch frame sends or
    // uploads return early when it is null.
    @Volatile internal var sessionScope: CoroutineScope? = null
    internal var groupReconcileJob: Job? = null
    // One ack timeout job per clientId in flight; removed on ack, error, discard, group stop or
    // session end.
    internal val ackTimers = ConcurrentHashMap<String, Job>()
    // The running upload for each clientId; an entry here keeps retryMedia from starting a second
    // upload.
    private val uploads = ConcurrentHashMap<String, Job>()

    /** clientId 到服务器媒体 id 的映射;撤回时据此通知 [onMediaRecalled]。 */
    internal val mediaIds = ConcurrentHashMap<String, Long>()

    /** 保持撤回请求与匹配确认的一对一关系，避免并发时把 A 的失败误报给 B。 */
    private val recallMutex = Mutex()
    // The clientId and completion of the one recall in flight; set and cleared inside recallMutex,
    // completed by onRecalled or by a recall error frame.
    @Volatile internal var pendingRecall: Pair<String, CompletableDeferred<Unit>>? = null

    // Both emits suspend only when their buffers are full.
    suspend fun publishSecret(message: Message) {
        _incoming.emit(message.copy(secret = true))
        _conversationChanges.emit(message.conversationId)
    }

    suspend fun secretChanged(id: Long) {
        _conversationChanges.emit(id)
    }

    // Records the group without bumping groupRevision, so a conversations() fetch already running
    // still applies its result.
    fun rememberGroup(id: Long) {
        knownGroups.add(id)
    }

    /** 群资料或成员有变化:通知界面重新拉取。 */
    suspend fun groupUpdated(id: Long) {
        knownGroups.add(id)
        // The bump makes any conversations() fetch already in progress skip its group
        // reconciliation.
        groupRevision.incrementAndGet()
        _groupEvents.emit(GroupEvent(conversationId = id))
        _conversationChanges.emit(id)
    }

    /** 自己已不在群里:按移出处理。 */
    suspend fun removeGroup(id: Long) {
        // Added so later error frames for this conversation are still recognised as group errors.
        knownGroups.add(id)
        groupRevision.incrementAndGet()
        stopGroup(id, GroupAccess.REMOVED)
    }

    /** 群已被解散。 */
    suspend fun dissolveGroup(id: Long) {
        // Bumps no revision here; stopGroup does, unless the group is already DISSOLVED.
        stopGroup(id, GroupAccess.DISSOLVED)
    }

    // 移出时丢弃该群未发出的消息及其本地文件;解散时把它们标为失败。
    private suspend fun stopGroup(conversationId: Long, access: GroupAccess) {
        // Repeating the current state does nothing, so duplicate error frames or list refreshes
        // emit no further events; a change from DISSOLVED to REMOVED still runs and drops the
        // failed entries.
        if (_groupAccess.value[conversationId] == access) return
        groupRevision.incrementAndGet()
        _groupAccess.update { it + (conversationId to access) }
        // Taken from a snapshot before the map update; jobs are cancelled only for these unsent
        // entries.
        val failed = _outgoing.value.values.filter {
            it.conversationId == conversationId &&
                it.status != SendStatus.SENT
        }
        for (message in failed) {
            ackTimers.remove(message.clientId)?.cancel()
            uploads.remove(message.clientId)?.cancel()
        }
        // REMOVED drops every entry of the conversation, SENT ones included; DISSOLVED keeps all
        // entries and fails only the unsent ones, without retry.
        _outgoing.update { map ->
            if (access == GroupAccess.REMOVED) {
                map.filterValues { it.conversationId != conversationId }
            } else {
                map.mapValues { (_, message) ->
                    if (message.conversationId == conversationId && message.status != SendStatus.SENT) {
                        message.copy(
                            status = SendStatus.FAILED,
                            errorCode = "group_dissolved",
                            retryOnReconnect = false,
                            uploading = false,
                        )
                    } else message
                }
            }
        }
        if (access == GroupAccess.REMOVED) {
            readPositions.remove(conversationId)
            // Only the files of the unsent entries gathered above are deleted.
            for (message in failed) message.localMediaPath?.let { File(it).delete() }
        }
        typingSentAt.remove(conversationId)
        // removed is true only for a removal, letting subscribers tell it apart from a dissolution
        // or a profile change.
        _groupEvents.emit(
            GroupEvent(conversationId = conversationId, removed = access == GroupAccess.REMOVED)
        )
        _conversationChanges.emit(conversationId)
    }

    // Routes socket callbacks into the flows and handlers below; it is passed only to socket.run
    // inside runSession.
    private val listener = ChatRepositoryListener(this)

    /** 在登录期间运行 [ChatSocket.run];结束时清空本次会话的全部状态。 */
    suspend fun runSession(ownerId: Long? = null) {
        // coroutineScope makes sessionScope this session's own scope: launches through it are
        // children that are cancelled with it, and runSession returns only after they finish.
        coroutineScope {
            // First increment, so a conversations() fetch begun before the session skips group
            // reconciliation.
            sessionEpoch.incrementAndGet()
            _myId.value = ownerId
            sessionScope = this
            try {
                socket.run(listener)
            } finally {
                // Cleared first, so calls made during teardown return early instead of launching
                // into a finishing scope.
                sessionScope = null
                groupReconcileJob?.cancel()
                groupReconcileJob = null
                for (job in uploads.values) job.cancel()
                uploads.clear()
                for (job in ackTimers.values) job.cancel()
                ackTimers.clear()
                readPositions.clear()
                typingSentAt.clear()
                mediaIds.clear()
                // A recall still waiting for its ack fails at once instead of waiting out
                // ackTimeout.
                pendingRecall?.second?.completeExceptionally(IOException("已退出登录"))
                _outgoing.value = emptyMap()
                // Second increment, so a fetch that overlaps the end of the session also skips
                // reconciliation.
                sessionEpoch.incrementAndGet()
                _myId.value = null
                knownGroups.clear()
                _groupAccess.value = emptyMap()
                groupRevision.incrementAndGet()
            }
        }
    }

    /**
     * 拉取会话列表并同步群状态。拉取失败时,若 [allowCachedSecret] 允许,
     * 退回加密会话的缓存列表;缓存为空仍抛出原异常。
     */
    suspend fun conversations(allowCachedSecret: Boolean = true): List<Conversation> {
        // Both counters are captured before the fetch and compared after it. Example: revision 4
        // is captured and groupUpdated bumps it to 5 mid-fetch; the list is still returned, but no
        // group is stopped or marked ACTIVE from it.
        val revision = groupRevision.get()
        val epoch = sessionEpoch.get()
        // Taken before the fetch and later handed to sync together with the filtered list; empty
        // when no secrets repository is attached.
        val trusted = secrets?.conversationIds().orEmpty()
        val fetched = try {
            api.conversations().map {
                it.toModel().copy(myId = _myId.value)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown here instead of falling back to the cache.
            currentCoroutineContext().ensureActive()
            if (!allowCachedSecret) throw e
            // An empty or absent cache rethrows the original failure, so the fallback path never
            // returns an empty list.
            return secrets?.cachedConversations()?.takeIf { it.isNotEmpty() } ?: throw e
        }
        // 拉取期间会话或群状态变过,就不按这份列表调整群状态。
        if (epoch == sessionEpoch.get() && revision == groupRevision.get()) {
            // 不在列表里的已知群视为已被移出。
            val fetchedIds = fetched.filter { it.isGroup }.mapTo(HashSet()) { it.id }
            // A known group missing from a fresh list counts as removed: with knownGroups {1, 2}
            // and fetched groups {2}, group 1 is stopped as REMOVED.
            for (removed in knownGroups.minus(fetchedIds)) {
                stopGroup(removed, GroupAccess.REMOVED)
            }
            for (summary in fetched.filter { it.isGroup }) {
                knownGroups.add(summary.id)
                // A group listed again after a removal is set back to ACTIVE here. A non-null
                // endedAt marks a dissolved group and goes through stopGroup, which does nothing
                // if the group is already DISSOLVED.
                if (summary.endedAt == null) {
                    _groupAccess.update { it + (summary.id to GroupAccess.ACTIVE) }
                } else {
                    stopGroup(summary.id, GroupAccess.DISSOLVED)
                }
            }
        }
        // Uses the current map, so groups removed by error frames or during this fetch are hidden
        // even when reconciliation was skipped.
        val visible = fetched.filterNot {
            it.isGroup && _groupAccess.value[it.id] == GroupAccess.REMOVED
        }
        val repository = secrets ?: return visible
        // A null result from sync falls back to the plain visible list.
        return repository.sync(visible, trusted) ?: visible
    }

    // Fetches the whole list and picks one item, so it runs the same group reconciliation and
    // secret sync as conversations().
    suspend fun conversation(conversationId: Long, allowCachedSecret: Boolean = true): Conversation? =
        conversations(allowCachedSecret).firstOrNull { it.id == conversationId }

    /** 每个会话最近一次标记已读到的 clientId。 */
    internal val readPositions = ConcurrentHashMap<Long, String>()

    // Reads are not throttled and are still sent in dissolved groups; only a removed group or the
    // absence of a session stops them. conversationChanges is emitted whether or not the socket
    // accepted the frame.
    fun markRead(conversationId: Long, clientId: String) {
        if (_groupAccess.value[conversationId] == GroupAccess.REMOVED) return
        val s = sessionScope ?: return
        readPositions[conversationId] = clientId
        s.launch(start = CoroutineStart.UNDISPATCHED) {
            socket.send(ReadFrame(conversationId, clientId))
            _conversationChanges.emit(conversationId)
        }
    }

    suspend fun openConversation(peerId: Long): Conversation =
        api.openConversation(peerId).toModel()

    // Media ids of fetched messages are recorded, so a later recall can report them to
    // onMediaRecalled.
    suspend fun latestMessages(conversationId: Long): List<Message> =
        api.messages(conversationId).map { it.toModel() }.also(::rememberMedia)

    suspend fun messagesBefore(conversationId: Long, before: String?): List<Message> =
        api.messages(conversationId, before).map { it.toModel() }.also(::rememberMedia)

    /** 拉完所有之后的消息,不只拉这一页:一页拉满就从最后一条接着拉。 */
    suspend fun messagesAfter(conversationId: Long, after: String?): List<Message> {
        // Example: 120 newer messages arrive as pages of 50, 50 and 20, and the short page ends
        // the loop; when exactly 50 remain, one more request returns an empty page.
        val all = ArrayList<Message>()
        var cursor = after
        while (true) {
            val page = api.messages(conversationId, null, cursor)
            all.addAll(page.map { it.toModel() })
            if (page.size < PAGE_SIZE) break
            // The next page starts after the last clientId of this one.
            cursor = page.last().clientId
        }
        rememberMedia(all)
        return all
    }

    /** 某条之后的撤回记录;顺带忘掉这些消息的媒体。 */
    suspend fun recallsSince(conversationId: Long, after: String?): List<Recall> =
        api.recalls(conversationId, after).map { Recall(conversationId, it.clientId, it.recalledAt) }.also {
            // Each recall also fires onMediaRecalled, but only for messages whose media id was
            // remembered.
            for (recall in it) forgetMedia(recall.clientId)
        }

    /** 等服务器的撤回广播(或错误帧)回来才算完成;发不出去或超时都抛出。 */
    suspend fun recall(clientId: String) = recallMutex.withLock {
        // The mutex allows one pending recall at a time, which is what lets an error frame without
        // a clientId be matched to it.
        val ack = CompletableDeferred<Unit>()
        // Registered before sending, so a fast RecalledFrame or error frame cannot arrive before
        // the deferred exists.
        pendingRecall = clientId to ack
        try {
            if (!socket.send(RecallFrame(clientId))) throw IOException("没连上服务器")
            // Completes normally on a RecalledFrame with this clientId; a recall error frame makes
            // await throw that frame's ApiException.
            withTimeoutOrNull(ackTimeout) { ack.await() }
                ?: throw IOException("服务器没有回应")
        } finally {
            // Cleared on every exit, cancellation included, so later frames cannot complete a
            // finished request.
            pendingRecall = null
        }
    }

    /**
     * 本地发送失败、且确定没到服务器的消息直接丢弃;否则先请服务器删除,
     * 再清掉本地条目。
     */
    suspend fun deleteMessage(conversationId: Long, clientId: String) {
        // The decision is made inside the atomic update. If the message is not in the overlay,
        // only the server delete runs. If it failed and was never possibly on the server, it is
        // dropped locally. Otherwise it is marked non-retryable while the server delete runs.
        var local: OutgoingMessage? = null
        _outgoing.update { map ->
            val message = map[clientId]
            local = message?.takeIf { it.status == SendStatus.FAILED && !it.maybeOnServer }
            when {
                message == null -> map
                local != null -> map - clientId
                else -> map + (clientId to message.copy(retryOnReconnect = false))
            }
        }
        // A local-only delete sends no request and emits no change signal.
        local?.let { discard(it); return }
        api.deleteMessage(clientId)
        // The map is re-read after the request because the entry may be gone by then. If the API
        // call throws, the entry stays with retryable false.
        _outgoing.value[clientId]?.let(::discard)
        _conversationChanges.emit(conversationId)
    }

    /** 停掉上传与确认计时,移出内存层并删掉本地文件。 */
    private fun discard(message: OutgoingMessage) {
        uploads.remove(message.clientId)?.cancel()
        ackTimers.remove(message.clientId)?.cancel()
        _outgoing.update { it - message.clientId }
        message.localMediaPath?.let { File(it).delete() }
    }

    /** 立即以「发送中」加入内存层,再发给服务器。 */
    fun sendText(conversationId: Long, text: String, replyToId: String? = null) {
        val groupState = _groupAccess.value[conversationId]
        // Removed or dissolved groups are ignored without feedback.
        if (groupState == GroupAccess.REMOVED || groupState == GroupAccess.DISSOLVED) return
        val message = OutgoingMessage(
            clientId = newClientId(),
            conversationId = conversationId,
            text = text,
            createdAt = now(),
            status = SendStatus.SENDING,
            replyToId = replyToId,
        )
        // Added before transmit runs, because transmit sends nothing for a clientId missing from
        // the map.
        _outgoing.update { it + (message.clientId to message) }
        // Runs on the long-lived scope, not the session scope, and starts undispatched, so the
        // send begins before this function returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { transmit(message) }
    }

    /** 表情包发送,结构与 [sendText] 对称,只是 payload 换了形状。 */
    fun sendSticker(conversationId: Long, stickerId: String, replyToId: String? = null) {
        val groupState = _groupAccess.value[conversationId]
        if (groupState == GroupAccess.REMOVED || groupState == GroupAccess.DISSOLVED) return
        val message = OutgoingMessage(
            clientId = newClientId(),
            conversationId = conversationId,
            text = null,
            createdAt = now(),
            status = SendStatus.SENDING,
            kind = MessageKind.STICKER,
            stickerId = stickerId,
            replyToId = replyToId,
        )
        _outgoing.update { it + (message.clientId to message) }
        // With text null, the frame carries the kind's lowercase name together with the sticker
        // id.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { transmit(message) }
    }

    /**
     * 先以「发送中」加入内存层,上传完成后再发送。群不可用或不在会话中时,
     * 删掉准备好的文件。
     */
    fun sendMedia(
        conversationId: Long,
        prepared: PreparedMedia,
        replyToId: String? = null,
    ) {
        val groupState = _groupAccess.value[conversationId]
        // The prepared file belongs to this call: it is deleted when the message cannot be sent,
        // and otherwise its path is kept in the entry for a retry or a discard.
        if (groupState == GroupAccess.REMOVED || groupState == GroupAccess.DISSOLVED) {
            prepared.file.delete()
            return
        }
        // Unlike text, media requires a live session, because the upload is launched in
        // sessionScope.
        val s = sessionScope ?: run { prepared.file.delete(); return }
        val message = OutgoingMessage(
            clientId = newClientId(),
            conversationId = conversationId,
            text = null,
            createdAt = now(),
            status = SendStatus.SENDING,
            kind = prepared.kind,
            localMediaPath = prepared.file.path,
            durationMs = prepared.durationMs,
            uploading = true,
            replyToId = replyToId,
        )
        _outgoing.update { it + (message.clientId to message) }
        upload(message, prepared, s)
    }

    /** 重试上传失败、还没有媒体 id 的消息。 */
    fun retryMedia(clientId: String) {
        val s = sessionScope ?: return
        val message = _outgoing.value[clientId] ?: return
        val path = message.localMediaPath ?: return
        // Only failed uploads qualify: a mediaId means the upload finished and a later step
        // failed, and an entry in uploads means an upload is still running.
        if (message.status != SendStatus.FAILED ||
            message.mediaId != null ||
            uploads.containsKey(clientId)
        ) return

        val retrying = message.copy(status = SendStatus.SENDING, errorCode = null, uploading = true)
        _outgoing.update { it + (clientId to retrying) }
        // Rebuilds PreparedMedia from the stored path, kind and duration, so the local file has to
        // still exist.
        upload(retrying, PreparedMedia(File(path), message.kind, message.durationMs), s)
    }

    private fun upload(
        message: OutgoingMessage,
        media: PreparedMedia,
        activeScope: CoroutineScope,
    ) {
        // LAZY:先登记进 uploads 再启动,保证 finally 里的移除不会早于登记。
        val job = activeScope.launch(start = CoroutineStart.LAZY) {
            try {
                val mediaId = mediaRepository.upload(message.conversationId, media)
                // Stored before transmit, so a recall of this message can report its media id.
                mediaIds[message.clientId] = mediaId
                val ready = message.copy(mediaId = mediaId, uploading = false)
                _outgoing.update { it + (message.clientId to ready) }
                transmit(ready)
            } catch (e: CancellationException) {
                // Cancellation from a discard, a group stop or the end of the session leaves the
                // entry alone and propagates.
                throw e
            } catch (e: Exception) {
                // An ApiException gives its server code, an IOException becomes network, and
                // anything else leaves the error null.
                val reason = when (e) {
                    is ApiException -> e.code
                    is IOException -> OutgoingMessage.NETWORK_ERROR
                    else -> null
                }
                _outgoing.update {
                    // An entry discarded in the meantime is not recreated.
                    val fresh = it[message.clientId] ?: return@update it
                    it + (message.clientId to fresh.copy(
                        status = SendStatus.FAILED,
                        errorCode = reason,
                        retryOnReconnect = false,
                        uploading = false,
                    ))
                }
            } finally {
                uploads.remove(message.clientId)
            }
        }
        uploads[message.clientId] = job
        job.start()
    }

    internal suspend fun transmit(message: OutgoingMessage) {
        val launchGroupState = _groupAccess.value[message.conversationId]
        // Group state is checked again here because an upload or a relaunch can reach this point
        // well after the checks in the send functions. A removed group drops the entry, and a
        // dissolved one fails it without retry.
        if (launchGroupState == GroupAccess.REMOVED || launchGroupState == GroupAccess.DISSOLVED) {
            _outgoing.update {
                if (launchGroupState == GroupAccess.REMOVED) it - message.clientId
                else it[message.clientId]?.let { item ->
                    it + (message.clientId to item.copy(
                        status = SendStatus.FAILED,
                        errorCode = "group_dissolved",
                        retryOnReconnect = false,
                    ))
                } ?: it
            }
            return
        }
        // kind is sent as the lowercase enum name, e.g. STICKER becomes sticker.
        val frame = SendFrame(
            clientId = message.clientId,
            conversationId = message.conversationId,
            kind = message.kind.name.lowercase(),
            text = message.text,
            mediaId = message.mediaId,
            replyToId = message.replyToId,
            stickerId = message.stickerId,
        )
        // 发出前先标记「可能已在服务器上」,同时取到标记前的值;条目已不在就不发。
        var live: OutgoingMessage? = null
        // The flag is set before the send because the frame may reach the server even if no ack
        // comes back; deleteMessage uses it to decide whether a server delete is needed.
        _outgoing.update {
            live = it[message.clientId]
            live?.let { current -> it + (message.clientId to current.copy(maybeOnServer = true)) } ?: it
        }
        // live is null when the entry has been removed, and then nothing is sent; otherwise this
        // holds its flag from before the update.
        val wasMaybeOnServer = live?.maybeOnServer ?: return
        // 没发出去:撤回刚才的标记(之前已标记过的保留),并标为失败。
        if (!socket.send(frame)) {
            // E.g. a first attempt that fails resets the flag to false, so deleteMessage can drop
            // the message locally, while a retry after a timed-out send keeps it true.
            if (!wasMaybeOnServer) setMaybeOnServer(message.clientId, false)
            markFailed(message.clientId)
            return
        }
        // 在 ackTimeout 内没等到回执就标为失败并重连。
        val timer = scope.launch {
            delay(ackTimeout)
            // The two-argument remove deletes only this job, never a newer timer registered by a
            // resend.
            ackTimers.remove(message.clientId, coroutineContext.job)
            if (markFailed(message.clientId)) socket.reconnect()
        }
        // A resend of the same clientId replaces the previous timer and cancels it.
        ackTimers.put(message.clientId, timer)?.cancel()
    }

    // Returns true only when this call moved a SENDING entry to FAILED; FAILED, SENT or missing
    // entries are left unchanged and give false.
    internal fun markFailed(clientId: String): Boolean {
        var failed = false
        _outgoing.update { map ->
            val original = map[clientId]
            failed = original?.status == SendStatus.SENDING
            if (original == null || !failed) return@update map
            map + (clientId to original.copy(status = SendStatus.FAILED, retryOnReconnect = true))
        }
        return failed
    }

    private fun setMaybeOnServer(clientId: String, value: Boolean) {
        _outgoing.update {
            val message = it[clientId] ?: return@update it
            it + (clientId to message.copy(maybeOnServer = value))
        }
    }

    // The timer is cancelled before the update. An ack for an unknown or already SENT clientId
    // emits nothing, while a late ack after a timeout still turns a FAILED entry into SENT.
    internal suspend fun onAck(ack: AckFrame) {
        ackTimers.remove(ack.clientId)?.cancel()
        var conversationId: Long? = null
        _outgoing.update { map ->
            val message = map[ack.clientId] ?: return@update map.also { conversationId = null }
            if (message.status == SendStatus.SENT) return@update map.also { conversationId = null }
            conversationId = message.conversationId
            map + (ack.clientId to message.copy(
                status = SendStatus.SENT,
                sentAt = ack.sentAt,
                errorCode = null,
                retryOnReconnect = false,
            ))
        }
        conversationId?.let { _conversationChanges.emit(it) }
    }

    internal suspend fun onError(error: ErrorFrame) {
        // Group errors are recognised only through an outgoing entry with that clientId whose
        // conversation is in knownGroups.
        error.clientId?.let { id ->
            _outgoing.value[id]?.conversationId?.let { groupId ->
                if (groupId in knownGroups) {
                    if (error.error == "not_a_member") removeGroup(groupId)
                    else if (error.error == "group_dissolved") dissolveGroup(groupId)
                }
            }
        }
        // 不带 clientId 的这几种错误是撤回请求的失败。
        val recallError = error.clientId == null && error.error in RECALL_ERRORS
        // With no recall pending, such an error is dropped.
        if (recallError) {
            pendingRecall?.second?.completeExceptionally(ApiException(400, error.error, error.message))
            return
        }
        // Any other error without a clientId is ignored.
        val id = error.clientId ?: return
        ackTimers.remove(id)?.cancel()
        // After removeGroup has dropped the entry, this finds nothing. Otherwise maybeOnServer is
        // cleared because the server rejected the send, letting deleteMessage drop the message
        // locally; SENT entries are kept.
        _outgoing.update { map ->
            val original = map[id] ?: return@update map
            if (original.status == SendStatus.SENT) return@update map
            map + (id to original.copy(
                status = SendStatus.FAILED,
                errorCode = error.error,
                retryOnReconnect = false,
                maybeOnServer = false,
            ))
        }
    }

    /** 把本地条目标为已撤回并清掉内容与本地文件,而不是移除。 */
    internal suspend fun onRecalled(recalled: RecalledFrame) {
        // The entry stays in the map with its content cleared. The file is deleted inside the
        // update lambda, which may run more than once; deleting a missing file just returns false.
        _outgoing.update { map ->
            val message = map[recalled.clientId] ?: return@update map
            message.localMediaPath?.let { File(it).delete() }
            map + (recalled.clientId to message.copy(
                text = null,
                localMediaPath = null,
                recalledAt = recalled.recalledAt,
                stickerId = null,
            ))
        }
        forgetMedia(recalled.clientId)
        // Completes the pending recall only when the clientId matches; recalls of other messages
        // leave it waiting.
        pendingRecall?.let { (id, ack) -> if (id == recalled.clientId) ack.complete(Unit) }
        _recalls.emit(Recall(
            conversationId = recalled.conversationId,
            clientId = recalled.clientId,
            recalledAt = recalled.recalledAt,
        ))
        _conversationChanges.emit(recalled.conversationId)
    }

    /** 记下消息的媒体 id。 */
    private fun rememberMedia(messages: List<Message>) {
        // Messages without media are skipped; a clientId seen again has its id overwritten.
        for (message in messages) message.mediaId?.let { mediaIds[message.clientId] = it }
    }

    /** 忘掉该消息的媒体 id,并通知 [onMediaRecalled]。 */
    private fun forgetMedia(clientId: String) {
        // The callback fires only when a media id had been remembered, and once per remembered id.
        mediaIds.remove(clientId)?.let(onMediaRecalled)
    }

    /** 只有 401 才算已登出;其它失败按仍登录处理。 */
    internal suspend fun stillLoggedIn(): Boolean = try {
        // The profile itself is ignored; only whether the call throws matters.
        api.me()
        true
    } catch (e: ApiException) {
        e.status != 401
    } catch (e: Exception) {
        // Cancellation still propagates; any other failure, such as a network error, counts as
        // still logged in.
        currentCoroutineContext().ensureActive()
        true
    }

    companion object {
        /** 每页消息数;[messagesAfter] 拉满一页就接着拉。 */
        const val PAGE_SIZE = 50
        /**
         * Minimum gap between typing frames for one conversation, enforced by notifyTyping.
         */
        val TYPING_INTERVAL = 3.seconds
        val TYPING_TIMEOUT = 5.seconds
        /** 撤回失败时服务器回的错误码。 */
        private val RECALL_ERRORS = setOf(
            "recall_expired", "not_your_message", "message_not_found", "group_dissolved",
            "groups_not_supported",
        )
    }
}
