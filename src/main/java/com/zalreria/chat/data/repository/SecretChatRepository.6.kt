/*
 * Turns stored outbox rows into send frames for a socket and applies incoming server frames to the
 * store. transmit marks a row attempted in a transaction before sending, and restores that flag if
 * sendFrame rejects the frame. Each send starts a ten-second timer in the account's scope; ack and
 * error frames cancel it through onFrame. Callers hear of updates through the changed and removed
 * callbacks, keyed by id.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.remote.dto.AckFrame
import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.ConversationEndedFrame
import com.zalreria.chat.data.remote.dto.ErrorFrame
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.PeerReadFrame
import com.zalreria.chat.data.remote.dto.SendFrame
import com.zalreria.chat.data.remote.dto.ServerFrame
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SecretChatRepository(
 private val sendFrame: suspend (ClientFrame) -> Boolean,
 private val reconnect: () -> Unit,
 private val changed: suspend (Long) -> Unit,
 private val removed: (Long) -> Unit) {
 private val lock = Mutex()
 /**
  * Holds each transmit call from reading the row through arming its timer, so sends and timers
  * never interleave.
  */
 private val wireLock = Mutex()
 private val account = MutableStateFlow<Account?>(null)
 /**
  * Keyed by the id given to transmit; onFrame cancels entries by the frame's clientId.
  */
 private val timers = ConcurrentHashMap<String, Job>()
 private suspend fun transmit(id: String) {
  wireLock.withLock {
   // Previous "attempted" flag, restored if the frame is not accepted.
   var attempted = false
   // Yields null, so nothing is sent, when the row is missing, not retryable, already sent, or its
   // conversation has ended.
   val outgoing = transaction { a -> val row = a.dao.outbox(id) ?: return@transaction null; if (!row.retry || row.sentAt != null) return@transaction null; val conversation = a.dao.conversation(row.conversationId); if (conversation?.endedAt != null) return@transaction null; attempted = row.attempted; a.dao.put(row.copy(attempted = true)); SendFrame(clientId = row.clientId, conversationId = row.conversationId, recipientId = row.recipientId, envelopeType = row.envelopeType, ciphertext = row.ciphertext) } ?: return
   val accepted = sendFrame(outgoing)
   // The attempted flag is restored only if sentAt is still null, so an ack that landed meanwhile
   // is kept.
   if (!accepted) transaction { a -> a.dao.outbox(id)?.let { if (it.sentAt == null) a.dao.put(it.copy(attempted = attempted)) }; a.dao.message(id)?.let { a.dao.put(it.copy(status = "failed")) } }
   // After ten seconds, a still unsent retryable message is marked failed and the connection is restarted.
   account.value?.let { current -> timers.remove(id)?.cancel(); timers[id] = current.scope.launch { delay(10_000); val shouldKick = transaction { a -> val row = a.dao.outbox(id); if (row?.sentAt == null && row?.retry == true) { a.dao.message(id)?.let { a.dao.put(it.copy(status = "failed")) }; true } else false }; if (shouldKick) reconnect() } }
  }
 }
 suspend fun onFrame(frame: ServerFrame): Boolean {
  // With no account, every frame returns false and storage is untouched.
  account.value ?: return false
  return when (frame) {
   is AckFrame -> { val id = transaction { a -> ackId(frame, a) } ?: return false; timers.remove(frame.clientId)?.cancel(); changed(id); true }
   is ErrorFrame -> { val clientId = frame.clientId ?: return false; val id = transaction { a -> errorId(clientId, frame, a) } ?: return false; timers.remove(clientId)?.cancel(); changed(id); true }
   is MessageFrame -> { frame.ciphertext ?: return false; receive(frame); true }
   is ConversationEndedFrame -> { transaction { a -> endConversation(frame, this@SecretChatRepository, a) }; changed(frame.conversationId); removed(frame.conversationId); true }
   is PeerReadFrame -> { transaction { a -> isPeerRead(frame, a) } || return false; transaction { a -> markPeerRead(this@SecretChatRepository, frame, a) }; changed(frame.conversationId); true }
   else -> false }
 }
}
