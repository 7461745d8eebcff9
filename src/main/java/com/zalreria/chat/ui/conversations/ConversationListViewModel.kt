/*
 * Keeps the conversation list screen's state by merging loaded conversations with live presence,
 * typing and connection events from ChatRepository. Private content holds the list, typing
 * markers, errors and profile, and the public state combines it with connection state and group
 * access. Presence and typing collectors patch content as events arrive. Conversation changes and
 * reconnections trigger refresh, which replaces the list while keeping newer presence. The user
 * actions write to the server first and then patch or reload the list.
 */
package com.zalreria.chat.ui.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.GroupAccess
import com.zalreria.chat.data.model.Presence
import com.zalreria.chat.data.remote.ConnectionState
import com.zalreria.chat.data.repository.ChatRepository
import com.zalreria.chat.data.repository.ProfileRepository
import com.zalreria.chat.ui.failureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConversationListViewModel(
    private val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
) : ViewModel() {
    /**
     * Written only through update; the UI reads state.
     */
    private val content = MutableStateFlow(ConversationListState())
    /**
     * Recomputed whenever any of the three sources emits; upstream collection stops five seconds
     * after the last subscriber leaves.
     */
    val state: StateFlow<ConversationListState> = combine(
        content, chatRepository.connectionState, chatRepository.groupAccess,
    ) { base, connection, access ->
        // Groups whose access is REMOVED are hidden. The access map wins over the
        // loaded list, so a refresh that raced ahead of the removal cannot bring
        // the group back.
        val conversations = base.conversations
            .filter { access[it.id] != GroupAccess.REMOVED }
        base.copy(conversations = conversations, connection = connection)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ConversationListState())

    /**
     * Only one load runs at a time, because each refresh cancels the previous job.
     */
    private var loadJob: Job? = null
    // Latest presence per user, stamped with the frame it arrived in.
    private val livePresence = HashMap<Long, Pair<Presence, Int>>()
    /**
     * Increments once per presence event, so the third event received is stamped 3.
     */
    private var presenceFrames = 0
    /**
     * One timeout job per conversation currently shown as typing.
     */
    private val typingJobs = HashMap<Long, Job>()

    init {
        // A peer's presence is kept and stamped with an arrival sequence, so the
        // next snapshot can tell which value is newer when the two cross.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            chatRepository.presence.collect { presence ->
                presenceFrames += 1
                livePresence[presence.userId] = presence to presenceFrames
                content.update { state ->
                    state.copy(conversations = state.conversations.map {
                        // Only conversations whose peer matches are changed; a conversation with a
                        // null peer is never matched.
                        if (it.peer?.id == presence.userId) it.copy(peerPresence = presence) else it
                    })
                }
                // When a peer goes offline, forget they were typing instead of
                // waiting out the typing timeout.
                if (!presence.online) {
                    content.value.conversations.filter { it.peer?.id == presence.userId }
                        .forEach { stopTyping(it.id) }
                }
            }
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            chatRepository.typing.collect { typing ->
                typingJobs.remove(typing.conversationId)?.cancel()
                typingJobs[typing.conversationId] = launch {
                    delay(ChatRepository.TYPING_TIMEOUT)
                    // The timer removes its own map entry before clearing the marker.
                    typingJobs.remove(typing.conversationId)
                    content.update { it.copy(typing = it.typing - typing.conversationId) }
                }
                content.update { it.copy(typing = it.typing + typing.conversationId) }
            }
        }
        // An arriving message ends the typing indicator of its conversation.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            chatRepository.incoming.collect { message ->
                stopTyping(message.conversationId)
            }
        }
        // Coalesce bursts of conversation changes into one refresh.
        viewModelScope.launch {
            // collectLatest cancels a pending delay when a new change arrives, so changes at 0,
            // 100 and 200 ms cause one refresh at about 500 ms.
            chatRepository.conversationChanges
                .collectLatest {
                    delay(300)
                    refresh()
                }
        }
        // Re-sync on every reconnection, skipping the initial state.
        viewModelScope.launch {
            chatRepository.connectionState
                .drop(1)
                .filter { it == ConnectionState.CONNECTED }
                .collect { refresh() }
        }
    }

    /**
     * Marks the list as loading, fetches conversations and stores them with the live presence
     * overlay, recording any failure in loadError.
     */
    fun refresh() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            content.update { it.copy(loading = true) }
            try {
                // Captured before the fetch, so presence stamped above this number arrived while
                // the request was in flight.
                val overlayFrames = presenceFrames
                val loaded = chatRepository.conversations()
                content.update {
                    it.copy(
                        conversations = withLivePresence(loaded, livePresence, overlayFrames),
                        loadError = null,
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that a load cancelled by a newer refresh or by the scope is not
                // reported as a load error.
                throw cancelled
            } catch (error: Exception) {
                // A failed load keeps the previous list and only sets the error text.
                content.update { it.copy(loadError = failureMessage(error, "加载")) }
            } finally {
                // A load cancelled by a newer refresh leaves the flag to that one, still loading.
                if (isActive) content.update { it.copy(loading = false) }
            }
        }
    }

    fun toggleMute(conversation: Conversation) {
        // The new value is the inverse of the conversation's current mute state.
        val muted = !conversation.muted
        viewModelScope.launch {
            try {
                // The local list changes only after the server call returns, so a failure leaves
                // the mute flag unchanged.
                chatRepository.setMuted(conversation.id, muted)
                content.update { state ->
                    state.copy(conversations = state.conversations
                        .map { if (it.id == conversation.id) it.copy(muted = muted) else it })
                }
                // Reconcile the cache with the server.
                refresh()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                content.update { it.copy(actionError = failureMessage(error, "免打扰设置")) }
            }
        }
    }

    /**
     * Clears actionError once it has been shown, so the same notice is not shown again.
     */
    fun noticeShown() = content.update { it.copy(actionError = null) }

    /** Ends the secret chat, then refreshes the list. */
    fun endSecret(conversation: Conversation) {
        viewModelScope.launch {
            try {
                // With no secrets repository this throws IllegalStateException, which is caught
                // below and reported as actionError.
                checkNotNull(chatRepository.secrets).end(conversation.id)
                refresh()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                content.update { it.copy(actionError = failureMessage(error, "删除加密聊天")) }
            }
        }
    }

    /**
     * Failures are ignored, so me keeps its previous value.
     */
    fun loadMe() {
        viewModelScope.launch {
            try {
                val me = profileRepository.me()
                content.update { it.copy(me = me) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Called when a peer goes offline or a message arrives. It cancels the timer so that the timer
     * cannot clear the marker a second time, and it does nothing to the map when no timer exists.
     */
    private fun stopTyping(conversationId: Long) {
        typingJobs.remove(conversationId)?.cancel()
        content.update { it.copy(typing = it.typing - conversationId) }
    }

}
