/*
 * Keeps one WebSocket open in a loop. run opens a session through the injected connect lambda and
 * hands it to stayConnected. stayConnected races the frame reader against a reconnect request and
 * a pause, and the winner becomes an Ending that decides whether run waits out retryDelay before
 * the next attempt. session is the state shared with send: it is set only while stayConnected
 * holds a live socket and is read from other coroutines, hence volatile. Two conflated channels
 * carry nudges from reconnect and setActive, and they are drained at each connect so a stale nudge
 * cannot cut short a later wait.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.ServerFrame
import com.zalreria.chat.data.remote.dto.appJson
import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlin.jvm.Volatile
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the resident WebSocket: connects, reads [ServerFrame]s, writes [ClientFrame]s, and reconnects
 * by itself with a growing wait between failed attempts.
 *
 * [receiveAll] blocks on `incoming.receive()` until a frame or a close arrives, so a quiet connection
 * is idle, not dead.
 *
 * **Lifecycle.** [run] returns only when [Listener.onSessionEnded] answers false; cancel it to
 * disconnect.
 */
class ChatSocket(
    /** One connection attempt; the argument is the current [background] flag. */
    private val connect: suspend (background: Boolean) -> DefaultWebSocketSession,
    private val retryDelay: (attempt: Int) -> Duration = ::defaultRetryDelay,
) {
    companion object {
        /** Close reason message the server sends when it ends the session. */
        const val SESSION_ENDED = "session_ended"

        /** 1, 2, 4, 8 and 16 seconds, then 30 seconds for every further attempt. */
        fun defaultRetryDelay(attempt: Int): Duration =
            if (attempt >= 5)
                /**
                 * The cap at attempt 5 also keeps 1L shl attempt away from large counts, where
                 * Long shifts use only the low six bits of the shift amount and the delay would
                 * wrap.
                 */
                30.toDuration(DurationUnit.SECONDS)
            else
                (1L shl attempt).toDuration(DurationUnit.SECONDS)
    }

    /** Read before every connect and passed to [connect]. */
    @Volatile
    var background = false

    /** The open session that [send] writes to, or null. */
    @Volatile
    private var session: DefaultWebSocketSession? = null

    /** The [background] value the current session was opened with. */
    @Volatile
    var sessionBackground = false
        /**
         * Written only by run, after a connect succeeds. If background flips while a socket is
         * open, the two flags differ until the next connect.
         */
        private set

    /**
     * Only run writes this. Its finally block resets it to DISCONNECTED on return or cancellation.
     */
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)

    /** Connection lifecycle. */
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * Skips the current reconnect wait, or drops the open socket.
     *
     * CONFLATED: one pending request is enough, because requesting twice while waiting means the same
     * thing.
     */
    private val reconnectRequests = Channel<Unit>(Channel.CONFLATED)

    /** Foreground residence; while false, [run] does not connect. */
    internal val active = MutableStateFlow(true)

    /** Signals that [active] turned true, so a pending reconnect wait can end early. */
    private val resumed = Channel<Unit>(Channel.CONFLATED)

    /** Turns resident auto-reconnect on or off. Turning it on ends any pending reconnect wait. */
    fun setActive(value: Boolean) {
        // getAndUpdate swaps atomically and returns the old value, so only a false-to-true change
        // signals resumed. Calling setActive(true) while already true sends nothing.
        val previous = active.getAndUpdate { value }
        if (previous != value && value) resumed.trySend(Unit)
    }

    /** Connects and reconnects until [Listener.onSessionEnded] returns false or the caller cancels. */
    suspend fun run(listener: Listener) {
        // Counts consecutive failed or closed attempts and indexes retryDelay. It resets after a
        // successful connect and after waiting for residence.
        var attempt = 0
        try {
            while (true) {
                if (!active.value) {
                    // Waiting for residence is not a retry, so the attempt count starts over.
                    active.first { it }
                    // Drains the signal that setActive sent for this same resume, so it cannot end
                    // the first retry wait early.
                    resumed.tryReceive()
                    attempt = 0
                }

                _state.value = ConnectionState.CONNECTING
                val opened =
                    try {
                        // Read once into a local, so the value passed to connect is the same one
                        // recorded in sessionBackground even if background changes meanwhile.
                        val background = this.background
                        connect(background).also { sessionBackground = background }
                    } catch (e: Exception) {
                        // A failed connect counts as a drop and waits out the retry delay.
                        currentCoroutineContext().ensureActive()
                        // The ensureActive above rethrows when run itself is cancelled, so
                        // cancellation is not counted as a failed attempt.
                        null
                    }

                val ending =
                    if (opened == null) {
                        Ending.Closed(null)
                    } else {
                        // A successful connect means the next failure waits from the start of the
                        // delay sequence again.
                        attempt = 0
                        stayConnected(opened, listener)
                    }

                _state.value = ConnectionState.DISCONNECTED
                // This runs after every pass, including a failed connect for which onConnected
                // never ran.
                listener.onDisconnected()

                // If the listener returns true, the ended session falls through to the normal
                // retry wait below like any other close.
                if (ending is Ending.Closed && isSessionEnded(ending.reason)) {
                    // The listener decides whether the ended session stops the loop.
                    if (!listener.onSessionEnded()) return
                }

                if (ending is Ending.Closed) {
                    // Wait out the retry delay, ending early on a reconnect request or a resume.
                    // With attempt at 0, 1 and 2, three consecutive failures wait 1, 2 and 4
                    // seconds. The counter increments even when a reconnect request or resume cuts
                    // the wait short.
                    withTimeoutOrNull(retryDelay(attempt)) {
                        select<Unit> {
                            reconnectRequests.onReceive {}
                            resumed.onReceive {}
                        }
                    }
                    attempt++
                }
                // Paused and Abandoned loop around without the retry wait.
            }
        } finally {
            // stayConnected already clears session, but this also covers cancellation while
            // connect is still suspended.
            session = null
            _state.value = ConnectionState.DISCONNECTED
        }
    }

    /**
     * Write a client frame to the open socket. Returns false when there is no open socket or the
     * write fails.
     */
    suspend fun send(frame: ClientFrame): Boolean {
        // Snapshotting into a local means a concurrent clear cannot null the reference mid-call. A
        // socket that is closing makes the write throw, and the call returns false.
        val s = session ?: return false
        return try {
            s.send(Frame.Text(appJson.encodeToString(ClientFrame.serializer(), frame)))
            true
        } catch (e: Exception) {
            // Cancellation of the caller is rethrown rather than reported as a failed write.
            currentCoroutineContext().ensureActive()
            false
        }
    }

    /** Drop the open socket, or end the current retry wait, and connect again now. */
    fun reconnect() {
        // trySend on a conflated channel never suspends. The request is consumed either by
        // stayConnected's select (Abandoned) or by run's retry-wait select.
        reconnectRequests.trySend(Unit)
    }

    private suspend fun stayConnected(
        opened: DefaultWebSocketSession,
        listener: Listener,
    ): Ending {
        return try {
            // One reconnect request should start the next intentional attempt, not survive as a
            // second spurious skip after this socket is established.
            reconnectRequests.tryReceive()
            resumed.tryReceive()
            // session is published before onConnected, so the listener can already send from
            // inside that callback.
            session = opened
            _state.value = ConnectionState.CONNECTED
            listener.onConnected()

            coroutineScope {
                val reader = async { receiveAll(opened, listener) }
                // first returns at once if active is already false, so a pause that lands between
                // connect and this point still ends the session.
                val paused = async { active.first { !it } }
                select {
                    // A null close from the reader becomes Closed(null), which never matches the
                    // session-ended check.
                    reader.onAwait { close -> Ending.Closed(close) }
                    reconnectRequests.onReceive { Ending.Abandoned }
                    paused.onAwait { Ending.Paused }
                }.also {
                    // Cancel the losing branches so the scope can return.
                    coroutineContext.cancelChildren()
                }
            }
        } finally {
            // Cleared before closing, so a concurrent send fails fast instead of writing to a
            // closing socket.
            session = null
            // Close even when the caller is being cancelled.
            withContext(NonCancellable) {
                opened.close()
            }
        }
    }

    /**
     * Read frames until the socket closes, then return why (null for an abnormal drop with no reason).
     * [DefaultWebSocketSession.closeReason] is a Deferred the read loop completes when it closes.
     */
    internal suspend fun receiveAll(
        opened: DefaultWebSocketSession,
        listener: Listener,
    ): CloseReason? {
        while (true) {
            val frame =
                try {
                    // Suspends until a frame arrives. When the session's channel closes, receive
                    // throws ClosedReceiveChannelException and the loop turns to the close reason.
                    opened.incoming.receive()
                } catch (e: ClosedReceiveChannelException) {
                    return try {
                        // Returns the recorded close reason. It is null when the socket dropped
                        // without one or when the await fails.
                        opened.closeReason.await()
                    } catch (e: Exception) {
                        currentCoroutineContext().ensureActive()
                        null
                    }
                } catch (e: Exception) {
                    // Any other read failure is reported as an abnormal drop with no reason.
                    currentCoroutineContext().ensureActive()
                    return null
                }
            if (frame is Frame.Text) {
                val serverFrame =
                    try {
                        // kotlinx.serialization's SerializationException extends
                        // IllegalArgumentException, so malformed or unknown frames are caught
                        // here.
                        appJson.decodeFromString(ServerFrame.serializer(), frame.readText())
                    } catch (e: IllegalArgumentException) {
                        // An undecodable frame is skipped; the connection stays.
                        null
                    }
                // onFrame runs on the reader coroutine, one frame at a time, so a slow handler
                // delays reading the next frame.
                serverFrame?.let { listener.onFrame(it) }
            }
            // Other frame types are ignored.
        }
    }

    /**
     * Both the close code and the message must match; a null reason is never a session end.
     */
    private fun isSessionEnded(reason: CloseReason?): Boolean =
        reason?.code == CloseReason.Codes.VIOLATED_POLICY.code && reason.message == SESSION_ENDED

    /**
     * Why a read loop stopped. Sealed so the caller's reconnect policy is a `when`, not a question
     * to forget to answer.
     */
    internal sealed interface Ending {
        /** A close frame, an abnormal drop or a failed connect. Reconnects after the wait. */
        data class Closed(val reason: CloseReason?) : Ending

        /** [active] turned false. Loops around to wait for residence, without the retry wait. */
        data object Paused : Ending

        /** A [reconnect] request arrived. Connects again without the retry wait. */
        data object Abandoned : Ending
    }

    /** Callbacks for connection events and incoming frames. */
    interface Listener {
        /** Returns false to stop [run]; true keeps reconnecting. */
        suspend fun onSessionEnded(): Boolean

        /**
         * Called in arrival order for each text frame that decodes, and only while connected.
         */
        suspend fun onFrame(frame: ServerFrame)

        /** Called once the socket is open. */
        suspend fun onConnected()

        /**
         * Called after every connection attempt ends, whether it failed to open, closed, was
         * abandoned or was paused.
         */
        suspend fun onDisconnected()
    }
}
