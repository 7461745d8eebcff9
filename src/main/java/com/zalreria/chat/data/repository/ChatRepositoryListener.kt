/*
 * Bridges socket callbacks into repository state: connection start, incoming server frames,
 * disconnection and session end each change shared fields of ChatRepository such as the outgoing
 * map, known groups, group access and read positions. Every frame first goes through the optional
 * secrets module, and only frames it does not consume are dispatched by type to repository flows
 * or handlers. On connect, group status is reconciled before failed messages are resent, because
 * resends into known groups wait for that result. On disconnect, in-flight sends are marked
 * failed, so messages flagged retryOnReconnect are picked up again on the next connect.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.model.GroupAccess
import com.zalreria.chat.data.model.Presence
import com.zalreria.chat.data.model.ReadReceipt
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.data.model.Typing
import com.zalreria.chat.data.remote.ChatSocket
import com.zalreria.chat.data.remote.dto.AckFrame
import com.zalreria.chat.data.remote.dto.ConversationEndedFrame
import com.zalreria.chat.data.remote.dto.ErrorFrame
import com.zalreria.chat.data.remote.dto.GroupChangedFrame
import com.zalreria.chat.data.remote.dto.GroupRemovedFrame
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.PeerReadFrame
import com.zalreria.chat.data.remote.dto.PeerTypingFrame
import com.zalreria.chat.data.remote.dto.PresenceFrame
import com.zalreria.chat.data.remote.dto.ReadFrame
import com.zalreria.chat.data.remote.dto.RecalledFrame
import com.zalreria.chat.data.remote.dto.ServerFrame

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * 聊天仓库监听器（属于 [ChatRepository]）：承接服务端帧、会话结束与连接状态。
 */
internal class ChatRepositoryListener(private val repository: ChatRepository) : ChatSocket.Listener {

    override suspend fun onConnected() {
        // 通知加密模块连接已建立。
        repository.secrets?.onConnected()
        // 前后台状态以连接会话记录的为准。
        repository.stateSendLock.withLock { repository.serverForeground = !repository.socket.sessionBackground }
        // 同步在线状态。
        repository.syncState()
        // 有已知群时拉取会话列表校准群状态；没有已知群视作已校准，拉取失败视作未校准。
        val reconciled = try {
            // The returned list is ignored; only whether the call throws decides reconciled.
            // CancellationException is rethrown so that cancelling the connect coroutine is not
            // counted as a failed reconciliation.
            if (repository.knownGroups.isNotEmpty()) repository.conversations(false)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        // 校准没成功就在后台重试。
        if (!reconciled && (repository.groupReconcileJob?.isActive != true)) {
            // A retry job that is still active is not started a second time; if sessionScope is
            // null, the ?. call yields null and no retry runs.
            repository.groupReconcileJob = repository.sessionScope?.launch {
                // 6次，最长2分钟
                repeat(6) {
                    // Each attempt waits first, so six attempts span 6 × 20 s = 120 s, and the
                    // loop ends early on the first success.
                    delay(20_000)
                    val ok = try {
                        repository.conversations(false)
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) { false }
                    if (ok) return@launch
                }
            }
        }
        // 自动重连补发：标记为重连重试的失败消息，连上后重新发送。
        repository._outgoing.value.values
            .filter { it.status == SendStatus.FAILED && it.retryOnReconnect }
            .forEach { pending ->
                if (pending.conversationId in repository.knownGroups && !reconciled) return@forEach  // 群状态未校准，先不补发
                // CAS 抢占：只有仍是 FAILED+retryOnReconnect 的才翻回 SENDING 并发送，
                // 防重连瞬间与用户手动重试并发导致同一 clientId 被发两遍。
                var claimed = false
                // claimed is written inside the update lambda, which may run more than once under
                // contention, so it reflects the pass that was finally committed.
                repository._outgoing.update { map ->
                    val cur = map[pending.clientId]
                        ?.takeIf { it.status == SendStatus.FAILED && it.retryOnReconnect }
                    claimed = cur != null
                    if (cur != null) {
                        map + (pending.clientId to cur.copy(status = SendStatus.SENDING))
                    } else map
                }
                // Only the caller that flipped the entry to SENDING transmits it.
                if (claimed) repository.transmit(pending)
            }
        // 重连补发各会话最后的已读位置；已被移出的群（REMOVED）跳过。
        repository.readPositions.forEach { (conv, clientId) ->
            if (repository._groupAccess.value[conv] != GroupAccess.REMOVED) {
                // One ReadFrame is sent per conversation, carrying its last recorded position.
                repository.socket.send(ReadFrame(conv, clientId))
            }
        }
    }

    override suspend fun onFrame(frame: ServerFrame) {
        // 密文帧到达时加密模块不存在或尚未就绪：重连，不处理本帧。
        if (frame is MessageFrame && frame.ciphertext != null) {
            val secrets = repository.secrets
            // A null ready flag counts as not ready.
            if (secrets == null || secrets.ready?.value != true ) {
                repository.socket.reconnect()
                return
            }
        }
        // 先交给加密模块处理；它处理掉的帧不再往下走。
        // 处理出错则重连，本帧不再下传。
        val handled = try {
            // With no secrets module this is false, so every frame falls through to the dispatch
            // below.
            repository.secrets?.onFrame(frame) == true
        } catch (e: Exception) {
            // ensureActive throws if this coroutine was cancelled; otherwise the failure is
            // treated as a broken session, and the frame is dropped after the reconnect.
            coroutineContext.ensureActive()  // 取消不能吞：必须上抛让协程正常结束
            repository.socket.reconnect()
            return
        }
        if (handled) return
        when (frame) {
            is AckFrame -> repository.onAck(frame)
            is PeerReadFrame -> repository._peerReads.emit(
                ReadReceipt(frame.conversationId, frame.userId, frame.clientId)
            )
            is MessageFrame -> {
                // This check runs before knownGroups and mediaIds are touched, so a late message
                // from a removed group never registers it again.
                if (repository._groupAccess.value[frame.conversationId] == GroupAccess.REMOVED) return // 已被移出的群不再收消息
                // 有发送者的消息才把会话登记为已知群。
                if (frame.sender != null) repository.knownGroups.add(frame.conversationId)
                // 记下消息附带的媒体 id
                frame.mediaId?.let { repository.mediaIds[frame.clientId] = it }
                repository._incoming.emit(frame.toModel())
                // 通知该会话有变动
                repository._conversationChanges.emit(frame.conversationId)
            }
            is PeerTypingFrame -> repository._typing.emit(Typing(frame.conversationId, frame.userId))
            is PresenceFrame -> repository._presence.emit(
                Presence(frame.userId, frame.online, frame.lastSeenAt)
            )
            is ErrorFrame -> repository.onError(frame)
            is RecalledFrame -> repository.onRecalled(frame)
            is ConversationEndedFrame -> return
            is GroupChangedFrame -> repository.groupUpdated(frame.conversationId)
            is GroupRemovedFrame -> repository.removeGroup(frame.conversationId)
        }
    }

    override suspend fun onDisconnected() {
        // 通知加密模块连接已断。
        repository.secrets?.onDisconnected()
        // 连接断开时若正有撤回请求在等 ACK，整体失败掉，防止挂死。
        repository.pendingRecall?.second?.completeExceptionally(IOException("连接断了"))
        // 发送中且不在上传的消息：取消 ACK 计时并标记失败。
        repository._outgoing.value.values.forEach { pending ->
            if (pending.status == SendStatus.SENDING && !pending.uploading) {
                // Removing the timer first keeps it from firing for a message already marked
                // failed; messages still uploading stay in SENDING.
                repository.ackTimers.remove(pending.clientId)?.cancel()
                repository.markFailed(pending.clientId)
            }
        }
    }

    /**
     * Session end is handled entirely by stillLoggedIn.
     */
    override suspend fun onSessionEnded() = repository.stillLoggedIn()
}
