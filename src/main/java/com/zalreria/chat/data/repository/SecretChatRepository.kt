/*
 * Runs one secret-chat session at a time and queues send, media, timer and delete work onto that
 * session. runSession opens the account on the IO dispatcher, publishes it in account, sets ready
 * and launches watch, then suspends until cancelled. Every enqueue call reads account, so it must
 * come after the account is published. Each action runs in the account's scope, and any exception
 * other than cancellation is reported as a SecretFailure.
 */
package com.zalreria.chat.data.repository

import android.content.Context
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.dto.ClientFrame
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class SecretChatRepository(
    private val context: Context,
    private val api: ApiClient,
    private val sendFrame: suspend (ClientFrame) -> Boolean,
    private val reconnect: () -> Unit,
    private val changed: suspend (Long) -> Unit,
    private val incoming: suspend (Message) -> Unit,
    private val removed: (Long) -> Unit = {},
    private val mediaRemoved: (String) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) {
    companion object {
        val USER_KINDS: Set<String> = setOf("text", "image", "voice", "sticker")
    }

    private val account = MutableStateFlow<Account?>(null)
    private val lock = Mutex()
    private val publishLock = Mutex()
    private val preKeyLock = Mutex()
    private val wireLock = Mutex()
    private val random = SecureRandom()
    private val timers = ConcurrentHashMap<String, Job>()
    private val mediaLocks = ConcurrentHashMap<String, Mutex>()

    /** True once the account of the running session is open. */
    val ready = MutableStateFlow(false)

    /** Failures of secret-chat operations. */
    val failures = MutableSharedFlow<SecretFailure>(extraBufferCapacity = 16)

    /** Opens the account for [ownerId] and keeps it active until cancelled. */
    suspend fun runSession(ownerId: Long): Nothing = coroutineScope {
        val scope = this
        // The runSession scope is passed in so that work the account launches ends when the
        // session is cancelled.
        val current = withContext(Dispatchers.IO) { openAccount(ownerId, scope) }
        account.value = current
        ready.value = true
        try {
            launch { watch() }
            awaitCancellation()
        } finally {
            // NonCancellable lets this cleanup run even though the coroutine is already cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                // compareAndSet clears account only if it still holds this session's account, so a
                // newer session's account is kept.
                account.compareAndSet(current, null)
            }
        }
    }

    /** Runs [action] in the current account's scope; [name] labels it in failure reports. */
    private fun launchAction(name: String, action: suspend () -> Unit) {
        // Throws IllegalStateException before launching anything if no account is open.
        val current = checkNotNull(account.value)
        current.scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // With 16 extra buffer slots, emit suspends only after the buffer fills while
                // collectors are slow.
                failures.emit(SecretFailure(name, e))
            }
        }
    }

    // enqueue and enqueueMedia report under the same label.
    fun enqueue(id: Long, kind: String, text: String? = null, replyToId: String? = null, stickerId: String? = null) =
        launchAction("发送") { send(id, kind, text, replyToId, stickerId) }

    fun enqueueMedia(id: Long, media: PreparedMedia, replyToId: String?) =
        launchAction("发送") { sendMedia(id, media, replyToId) }

    // Sends a "timer" message kind through send, carrying seconds as timerSeconds.
    fun enqueueTimer(id: Long, seconds: Int) = launchAction("自动销毁设置") {
        send(id, "timer", timerSeconds = seconds)
    }

    fun enqueueDelete(id: Long, target: String) = launchAction("删除") { delete(id, target) }

}
