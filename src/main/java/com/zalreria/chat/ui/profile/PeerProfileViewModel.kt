/*
 * Runs one conversation-open request at a time and reports it through a single state flow. A
 * request sets opening, calls the secret or plain repository with the peer's id, then stores
 * either the conversation or a failure message. The screen navigates when opened is non-null, then
 * calls onNavigated, or the same result would navigate again.
 */
package com.zalreria.chat.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.repository.ChatRepository
import com.zalreria.chat.data.repository.SecretChatRepository
import com.zalreria.chat.ui.failureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 对端资料页 ViewModel | ViewModel for the peer profile page.
 *
 * "发起聊天"打开与该对端的会话，成功后把会话放入 [PeerProfileState.opened]；失败则写入错误提示。
 * The chat actions open a conversation with the peer and put it into [PeerProfileState.opened] on success; failures set the error message.
 */
class PeerProfileViewModel(
    user: User,
    private val chatRepository: ChatRepository,
    private val secrets: SecretChatRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(PeerProfileState(user = user))
    val state: StateFlow<PeerProfileState> = _state.asStateFlow()

    /** 与该对端开聊 | Open a chat with the peer. */
    fun openChat() = open(secret = false)

    /** 开启加密会话 | Start a secret chat with the peer. */
    fun openSecretChat() = open(secret = true)

    private fun open(secret: Boolean) {
        // Calls made while opening is set are ignored, so repeated taps during a request do not
        // start another.
        if (_state.value.opening) return
        viewModelScope.launch {
            _state.update { it.copy(opening = true, error = null) }
            try {
                val conv =
                    if (secret) {
                        secrets.open(_state.value.user.id)
                    } else {
                        chatRepository.openConversation(_state.value.user.id)
                    }
                _state.update { it.copy(opened = conv) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = failureMessage(e, if (secret) "发起加密聊天" else "发起聊天")) }
            } finally {
                // The finally block also runs on cancellation, so the button is always re-enabled.
                _state.update { it.copy(opening = false) }
            }
        }
    }

    /** 导航侧消费打开结果后清空 | Clear after the navigating side consumes the result. */
    fun onNavigated() {
        _state.update { it.copy(opened = null) }
    }
}
