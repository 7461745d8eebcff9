/*
 * Keeps secret chat messages and conversations for the currently loaded account and syncs them
 * with the server when a connection opens. Every storage access goes through transaction, which
 * runs one block at a time behind a mutex on the IO dispatcher, wraps it in a database
 * transaction, and then deletes any queued media files. Message bodies are sealed and opened with
 * a label built from the message's client id. The flows follow the account state flow and emit
 * empty results while no account is loaded.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.data.local.SecretConversationRow
import com.zalreria.chat.data.local.SecretMessageRow
import com.zalreria.chat.data.local.SignalMetadata
import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.ReadFrame
import com.zalreria.chat.data.remote.dto.appJson
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class SecretChatRepository(
    private val sendFrame: suspend (ClientFrame) -> Boolean,
    private val mediaRemoved: (String) -> Unit,
) {
    private val account = MutableStateFlow<Account?>(null)
    private val lock = Mutex()

    private suspend fun <T> transaction(block: (Account) -> T): T = withContext(Dispatchers.IO) {
        lock.withLock {
            val current = account.value ?: throw IllegalStateException("Secret storage unavailable")
            // Snapshot of the media garbage queue taken before the block runs, so a rollback can
            // put it back exactly.
            val restore = current.garbage.toSet()
            try {
                // Cleanup runs only after the database transaction returns normally, so files are
                // never deleted for work that was rolled back.
                current.db.runInTransaction<T> { block(current) }.also { cleanup(current) }
            } catch (error: Throwable) {
                // Put the queued media paths back so a failed transaction loses none of them.
                current.garbage.clear()
                current.garbage.addAll(restore)
                throw error
            }
        }
    }

    /** Deletes queued media files; paths whose file could not be deleted stay queued. */
    private fun cleanup(current: Account) {
        // A path leaves the queue when its file is already gone or is deleted now, and
        // mediaRemoved is told about each such path.
        current.garbage.removeAll { path ->
            val file = File(path)
            (!file.exists() || file.delete()).also { if (it) mediaRemoved(path) }
        }
    }

    /**
     * Opens with the same "message:<clientId>" label that encoded seals with, tying each body to
     * its own client id.
     */
    private fun payload(current: Account, row: SecretMessageRow) = appJson.decodeFromString<SecretContent>(
        current.seal.open(row.text, "message:${row.clientId}").decodeToString(),
    )

    private fun encoded(current: Account, payload: SecretContent) = current.seal.seal(
        appJson.encodeToString(payload).toByteArray(),
        "message:${payload.clientId}",
    )

    /**
     * A counter kept in metadata. With no stored value the first call returns 1 and stores "1",
     * and the next returns 2. It should run inside a transaction so the read and the write stay
     * together.
     */
    private fun order(current: Account) = ((current.dao.metadata("order")?.toLong() ?: 0L) + 1).also {
        current.dao.put(SignalMetadata("order", it.toString()))
    }

    /**
     * flatMapLatest drops the old account's query when the account changes and switches to the new
     * one.
     */
    fun messages(conversationId: Long): Flow<List<SecretMessage>> = account.flatMapLatest { current ->
        if (current == null) kotlinx.coroutines.flow.flowOf(emptyList())
        else current.dao.messages(conversationId).map { rows ->
            rows.map { row ->
                val content = payload(current, row)
                SecretMessage(row.clientId, row.createdAtEpochMillis, row.outgoing, row.status, row.sentAtEpochMillis, content.kind, content.text, content.answeredClientId, content.attachment, row.deliveredAtEpochMillis, row.readAtEpochMillis, row.editedAtEpochMillis, row.deletedAtEpochMillis, row.failureReason)
            }
        }
    }

    fun conversation(id: Long): Flow<SecretConversationRow?> = account.flatMapLatest { current ->
        if (current == null) kotlinx.coroutines.flow.flowOf(null) else current.dao.conversation(id)
    }

    suspend fun onConnected() {
        account.value ?: return
        try {
            publishKeys()
            refreshConversations()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Key publishing or refresh failures don't stop the outbox and read-state sync below.
        }
        // The ids are collected inside the transaction and sent outside it, so the lock is not
        // held during network sends.
        transaction { it.dao.pending().map { row -> row.clientId } }.forEach { transmit(it) }
        val media = transaction { it.dao.allMedia().map { row -> row.clientId } }
        // Media preparation runs in the background in the account's scope. Each call is wrapped in
        // runCatching, so one failing item does not stop the rest.
        account.value?.scope?.launch {
            media.forEach { clientId ->
                runCatching { prepareAttachment(clientId, force = true) }
                runCatching { prepareThumbnail(clientId, force = true) }
            }
        }
        // Resends the last read marker for each conversation. Conversations with no
        // lastReadClientId are skipped.
        transaction { it.dao.conversations().mapNotNull { row -> row.lastReadClientId?.let { last -> ReadFrame(row.id, last) } } }.forEach {
            sendFrame(it)
        }
    }

}
