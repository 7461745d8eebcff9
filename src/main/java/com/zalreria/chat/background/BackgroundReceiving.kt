/*
 * Watches the chat repository's incoming messages, recalls and group events from coroutines in the
 * supplied scope, and decides which messages become notifications. A mutex-guarded sync keeps the
 * receive service in line with login, the background setting and notification permission. A shared
 * conversation snapshot is filled by refreshConversations, trimmed by group removals and cleared
 * on logout, and onMessage reads it and refreshes it on a miss. The appForeground flag, written by
 * setAppForeground, suppresses notifications while the app is visible. Nothing is collected until
 * start runs.
 */
package com.zalreria.chat.background

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.GroupAccess
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.repository.AuthRepository
import com.zalreria.chat.data.repository.ChatRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps messages arriving while the app is in the background:
 *
 *  - [sync] starts or stops [ReceiveService] depending on the login state,
 *    the background setting and whether notifications are allowed;
 *  - incoming messages for known, unmuted conversations are shown through
 *    [MessageNotifier], using an in-memory snapshot of the conversations;
 *  - notifications open chats through [pendingChat], and opening a
 *    conversation cancels its notifications.
 */
class BackgroundReceiving(
    private val context: Context,
    private val settings: BackgroundSettings,
    private val auth: AuthRepository,
    private val chat: ChatRepository,
    private val notifier: MessageNotifier,
    private val scope: CoroutineScope,
) {
    /**
     * Passed through from settings, so callers observe the stored values directly.
     */
    val enabled: Flow<Boolean> = settings.enabled
    val guideShown: Flow<Boolean> = settings.guideShown

    /** conversation id -> metadata snapshot used to accept messages. */
    private val conversations = ConcurrentHashMap<Long, Conversation>()

    /** True while the app is in the foreground (set by [setAppForeground]). */
    @Volatile
    private var appForeground = false

    /**
     * Serialises sync, so concurrent calls from start, setAppForeground and setEnabled cannot
     * interleave reading the state with starting or stopping the service.
     */
    private val syncLock = Mutex()

    /**
     * A later openChat overwrites a target that has not yet been consumed.
     */
    private val _pendingChat = MutableStateFlow<ChatTarget?>(null)
    val pendingChat: StateFlow<ChatTarget?> = _pendingChat.asStateFlow()

    /**
     * Each stream is collected in its own coroutine in scope, so a slow handler for one does not
     * block the others.
     */
    fun start() {
        notifier.createChannels()

        scope.launch {
            chat.incoming.collect { onMessage(it) }
        }
        scope.launch {
            chat.recalls.collect { notifier.recall(it) }
        }
        // A removal drops the conversation and its notifications at once. Other events refresh the
        // snapshot only in the background, because onMessage ignores messages in the foreground
        // anyway.
        scope.launch {
            chat.groupEvents.collect { event ->
                if (event.removed) {
                    conversations.remove(event.conversationId)
                    notifier.cancel(event.conversationId)
                } else if (!appForeground) {
                    refreshConversations()
                }
            }
        }
        scope.launch {
            // The enabled value is discarded and is combined only so that a settings change also
            // reruns sync. On logout, the snapshot and notifications are cleared before sync stops
            // the service.
            combine(auth.isLoggedIn(), settings.enabled) { loggedIn, _ -> loggedIn }
                .collect { loggedIn ->
                    if (!loggedIn) {
                        notifier.cancelAll()
                        conversations.clear()
                    }
                    sync()
                }
        }
    }

    fun setAppForeground(foreground: Boolean) {
        appForeground = foreground
        scope.launch {
            if (!foreground && auth.isLoggedIn().first()) {
                // Refresh the conversation snapshot before going to the background.
                refreshConversations()
            }
            sync()
        }
    }

    suspend fun setEnabled(value: Boolean) {
        settings.setEnabled(value)
        sync()
    }

    suspend fun markGuideShown() {
        settings.markGuideShown()
    }

    /**
     * Example: logged in and enabled but with notifications disallowed gives shouldRun false, so
     * the service is stopped.
     */
    suspend fun sync() = syncLock.withLock {
        val hasAccount = auth.isLoggedIn().first()
        val shouldRun = hasAccount && settings.enabled.first() &&
            SystemSettings.notificationsAllowed(context)
        val intent = Intent(context, ReceiveService::class.java)
        if (shouldRun) {
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (_: IllegalStateException) {
                // Starting the foreground service is not allowed right now; ignored.
            }
        } else {
            context.stopService(intent)
        }
    }

    /** Enables the chat keepalive while the receive service is running. */
    fun onServiceRunning(running: Boolean) {
        chat.setKeepAlive(running)
    }

    fun onConversationOpened(conversationId: Long) {
        notifier.cancel(conversationId)
    }

    fun openChat(target: ChatTarget) {
        _pendingChat.value = target
    }

    fun consumePendingChat() {
        _pendingChat.value = null
    }

    private suspend fun onMessage(message: Message) {
        if (appForeground) return
        // Checked again after the lookup because refreshConversations suspends, and the group may
        // be removed in the meantime. A conversation still unknown after the refresh is dropped
        // without a notification.
        if (chat.groupAccess.value[message.conversationId] == GroupAccess.REMOVED) return
        val conversation = conversations[message.conversationId]
            ?: refreshConversations()[message.conversationId]
            ?: return
        if (conversation.muted) return
        if (chat.groupAccess.value[message.conversationId] == GroupAccess.REMOVED) return
        notifier.show(conversation, message)
    }

    /**
     * Replaces the snapshot wholesale, so conversations missing from the fresh list disappear.
     * Cancellation is rethrown so the coroutine still stops. Other failures return the live
     * snapshot map itself.
     */
    private suspend fun refreshConversations(): Map<Long, Conversation> = try {
        val map = chat.conversations().associateBy { it.id }
        conversations.clear()
        conversations.putAll(map)
        map
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Keep the previous snapshot when the refresh fails.
        conversations
    }
}
