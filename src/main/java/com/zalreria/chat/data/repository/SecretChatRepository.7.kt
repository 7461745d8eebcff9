package com.zalreria.chat.data.repository

import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.remote.dto.AckFrame
import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.ConversationEndedFrame
import com.zalreria.chat.data.remote.dto.DeliveredFrame
import com.zalreria.chat.data.remote.dto.ErrorFrame
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.PeerReadFrame
import com.zalreria.chat.data.remote.dto.ServerFrame
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.signal.libsignal.protocol.UntrustedIdentityException

class SecretChatRepository(
    private val sendFrame: suspend (ClientFrame) -> Boolean,
    private val changed: suspend (Long) -> Unit,
    private val incoming: suspend (Message) -> Unit,
    private val removed: (Long) -> Unit,
) {

    private val account = MutableStateFlow<Account?>(null)

    private suspend fun receive(frame: MessageFrame, recoverIdentity: Boolean) {
        if (transaction { it.dao.conversation(frame.conversationId) == null }) {
            refreshConversations()
        }
        if (transaction { it.dao.message(frame.clientId) != null }) {
            sendFrame(DeliveredFrame(frame.clientId))
            return
        }
        var failed = false
        var message: Message? = null
        var ended = false
        try {
            transaction {
                val session = session(it, frame.senderId)
                message = openEnvelope(session, frame)
                ended = it.dao.conversation(frame.conversationId)?.endedAt != null
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An untrusted identity is trusted once by re-establishing the session;
            // the retry runs without recovery, so a mismatch never loops.
            if (error is UntrustedIdentityException && recoverIdentity) {
                refreshConversations()
                establish(frame.senderId, force = true)
                receive(frame, recoverIdentity = false)
                return
            }
            failed = true
            transaction { it.dao.deleteMessage(frame.clientId) }
        }
        sendFrame(DeliveredFrame(frame.clientId))
        changed(frame.conversationId)
        if (message != null) incoming(checkNotNull(message))
        if (message?.kind in setOf(MessageKind.IMAGE, MessageKind.VOICE)) {
            account.value?.scope?.launch {
                try {
                    mediaFile(frame.clientId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Best-effort prefetch; a failed fetch is ignored.
                }
            }
        }
        if (ended) removed(frame.conversationId)
        account.value?.scope?.launch { ratchet(frame.senderId, frame.clientId, failed) }
    }

    private suspend fun onFrame(frame: ServerFrame) {
        when (frame) {
            is AckFrame -> transaction { a ->
                a.dao.outbox(frame.clientId)?.let { row ->
                    a.dao.put(row.copy(sending = false, sentAt = row.sentAt ?: frame.sentAt))
                    a.dao.message(frame.clientId)?.let {
                        a.dao.put(
                            it.copy(
                                sentAt = it.sentAt ?: frame.sentAt,
                                status = "sent",
                                error = null,
                            )
                        )
                    }
                    row.conversationId
                }
            }?.let { changed(it) }

            is ErrorFrame -> {
                val clientId = frame.clientId ?: return
                transaction { a ->
                    a.dao.outbox(clientId)?.let { row ->
                        a.dao.put(row.copy(sending = false))
                        a.dao.message(clientId)?.let {
                            a.dao.put(
                                it.copy(
                                    status = "failed",
                                    error = frame.error,
                                )
                            )
                        }
                        row.conversationId
                    }
                }?.let { changed(it) }
            }

            is PeerReadFrame -> {
                val applied = transaction { it.dao.conversation(frame.conversationId) != null }
                if (applied) {
                    transaction { readByPeer(it, frame.conversationId, frame.clientId) }
                    changed(frame.conversationId)
                }
            }

            is ConversationEndedFrame -> {
                val purged = transaction { a ->
                    a.dao.conversation(frame.conversationId)?.let { row ->
                        a.dao.put(row.copy(endedAt = frame.endedAt))
                        purge(a, row.id)
                    }
                }
                if (purged != null) removed(frame.conversationId)
            }

            else -> Unit
        }
    }
}
