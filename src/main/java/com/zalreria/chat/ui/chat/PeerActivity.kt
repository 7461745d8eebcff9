/*
 * Keeps the peer's presence and typing state in one StateFlow that the UI collects, and every
 * event method changes it through update. A count of presence pushes stamps each outgoing request,
 * so answers that arrive late are thrown away. One coroutine job on the given scope clears typing
 * after the timeout, and going offline or receiving a message always ends typing at once.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.Presence
import com.zalreria.chat.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * 对端“活动状态”的单一来源：在线/离线、最后上线时间、对方正在输入。
 *
 * “正在输入”是短暂的状态，超过 [typingTimeout] 未收到新的键入信号便自动消失。
 * 离线会立刻清掉“正在输入”，避免出现“离线却还在输入”的展示。
 */
internal class PeerActivity(
    private val scope: CoroutineScope,
    private val typingTimeout: Duration = ChatRepository.TYPING_TIMEOUT,
) {
    private val _status = MutableStateFlow(PeerStatus())
    val status: StateFlow<PeerStatus> = _status.asStateFlow()

    private var typingJob: Job? = null

    /**
     * 已收到的 presence 推送数。主动请求的回答若在请求之后又有推送到达，
     * 就已经过时，不能再覆盖更新的状态。
     */
    private var presenceFrames = 0

    /** 本机刚发出一次 presence 请求时调用，返回用于过滤陈旧回答的序号。 */
    fun presenceRequest(): Int = presenceFrames

    /** 一次“主动索取”收到的回答——只有期间没有新推送时才会生效。 */
    fun listedPresence(presence: Presence, request: Int) {
        // The request number is compared with the push count: a request taken when presenceFrames
        // was 2 is applied only if no push came in since; after one push the count is 3 and the
        // answer is dropped.
        if (request == presenceFrames) {
            _status.update { it.copy(presence = presence) }
            if (!presence.online) stopTyping()
        }
    }

    /** 收到 presence 推送：覆盖上线状态与最后上线时间，并使此前请求的回答失效。 */
    fun onPresence(presence: Presence) {
        presenceFrames++
        _status.update { it.copy(presence = presence) }
        // 离线了就不可能在输入——一并抹掉，否则会出现“离线却还在输入”这种自相矛盾的展示。
        if (!presence.online) stopTyping()
    }

    /** 收到对端的键入信号：显示“正在输入”，并（重新）开启自动消失定时器。 */
    fun onTyping() {
        // Cancelling first restarts the countdown: with a 5 s timeout, signals at 0 s and 3 s
        // clear typing at 8 s, not at 5 s.
        typingJob?.cancel()
        _status.update { it.copy(typing = true) }
        typingJob = scope.launch {
            delay(typingTimeout)
            _status.update { it.copy(typing = false) }
        }
    }

    /** 收到对端任意一条消息：键入状态立刻消失（对方说话了，不再是在输入）。 */
    fun onMessage() = stopTyping()

    private fun stopTyping() {
        typingJob?.cancel()
        typingJob = null
        _status.update { it.copy(typing = false) }
    }
}
