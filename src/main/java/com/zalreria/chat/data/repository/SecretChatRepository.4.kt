/*
 * Keeps local encrypted-conversation rows in step with the server's conversation list and sets up
 * Signal sessions with peers. sync merges a list into local storage and recomputes unread count,
 * preview and latest time from stored messages; cachedConversations rebuilds a list from stored
 * rows and passes it through sync. open waits for account state, then publishes keys, opens on the
 * server, syncs, forces establish, copies the identity-change flag into the row, and sends
 * "start". All local reads and writes go through transaction, which supplies the account context
 * a.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.SignalProtocol
import com.zalreria.chat.crypto.unb64
import com.zalreria.chat.data.local.SecretConversationRow
import com.zalreria.chat.data.local.SignalMetadata
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.dto.UserDto
import com.zalreria.chat.data.remote.dto.appJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.signal.libsignal.protocol.IdentityKey

class SecretChatRepository(
    private val api: ApiClient,
    private val removed: (Long) -> Unit,
) {
    /** 账号状态；登出时置空。 */
    private val account = MutableStateFlow<Account?>(null)

    /** 把会话列表合入本地：清掉不再出现的会话，刷新加密会话行，并补上未读数、摘要与时间。 */
    suspend fun sync(list: List<Conversation>, set: Set<Long> = emptySet()): List<Conversation> = transaction { a ->
        val ids = list.map { it.id }
        // Only ids in set that are missing from list are purged, deleted and reported through
        // removed. With set {1,2} and list ids [2,3], only 1 is removed; the default empty set
        // removes nothing.
        for (id in set - ids.toSet()) {
            purge(a, id)
            a.dao.deleteConversation(id)
            removed(id)
        }
        // Non-secret conversations pass through unchanged. The result is sorted newest first by
        // lastMessageAt, falling back to createdAt.
        list.map { conversation ->
            if (!conversation.secret) return@map conversation
            // A secret conversation without a peer throws IllegalStateException here.
            val peer = checkNotNull(conversation.peer)
            val existing = a.dao.conversation(conversation.id)
            // The empty peerJson of a new row is replaced just below.
            val base = existing ?: SecretConversationRow(conversation.id, peer.id, conversation.createdAt, peerJson = "")
            val peerJson = appJson.encodeToString(UserDto(peer.id, peer.username, peer.displayName, peer.avatarVersion))
            val row = base.copy(
                peerJson = peerJson,
                muted = conversation.muted,
                endedAt = conversation.endedAt ?: existing?.endedAt,
            )
            a.dao.put(row)
            // Purge runs on every sync of an ended conversation, not only the first.
            if (row.endedAt != null) purge(a, row.id)
            conversation.peerLastReadClientId?.let { readByPeer(a, conversation.id, it) }
            val messages = a.dao.messages(conversation.id)
            val latest = messages.lastOrNull()
            val preview = if (row.endedAt != null) {
                "加密聊天已结束"
            } else {
                latest?.let { summary(payload(a, it), a.id) }
            }
            // sentAt is preferred, with createdAt as the fallback for the latest time.
            val latestAt = latest?.let { it.sentAt ?: it.createdAt }
            // Only unread messages sent by the peer count.
            val unread = messages.count { it.senderId == peer.id && !it.read }
            conversation.copy(
                unreadCount = unread.toLong(),
                endedAt = row.endedAt,
                lastMessage = preview,
                lastMessageAt = latestAt,
            )
        }.sortedByDescending { it.lastMessageAt ?: it.createdAt }
    }

    /** 读取本地缓存的加密会话，整理成会话列表。 */
    suspend fun cachedConversations(): List<Conversation> {
        // When logged out, the result is empty and nothing is read.
        if (account.value == null) return emptyList()
        val cached = transaction { a ->
            a.dao.conversations().map { row ->
                val user = appJson.decodeFromString<UserDto>(row.peerJson).toModel()
                // Unread count and last message start empty and are filled in by sync below.
                Conversation(row.id, true, user, row.muted, null, null, 0, row.createdAt, endedAt = row.endedAt)
            }
        }
        // Called without set, so this sync deletes nothing.
        return sync(cached)
    }

    /** 断线时把发件箱里仍未送出的消息标记为失败。 */
    suspend fun onDisconnected() {
        if (account.value == null) return
        transaction { a ->
            for (pending in a.dao.pending()) {
                // Pending entries with no matching message row are skipped.
                val row = a.dao.message(pending.clientId) ?: continue
                a.dao.put(row.copy(status = "failed"))
            }
        }
    }

    /** 打开（建立）一段加密会话。 */
    suspend fun open(peerId: Long): Conversation {
        // 等待账号状态就绪。
        account.filterNotNull().first()
        publishKeys()
        val conversation = api.openSecretConversation(peerId).toModel()
        sync(listOf(conversation))
        // force re-runs the key agreement even when a session already exists.
        establish(peerId, force = true)
        // 把身份变更标记同步进会话行。
        transaction { a ->
            val current = a.dao.conversation(conversation.id) ?: return@transaction null
            // The flag is the string "true" written by establish when the peer identity differs;
            // verified is set to its opposite.
            val changed = a.dao.metadata("identity-changed-$peerId") == "true"
            a.dao.put(current.copy(
                verified = !changed,
                identityChanged = changed,
            ))
        }
        send(conversation.id, "start")
        return conversation
    }

    /** 与对端完成 X3DH 协商，建立会话。
     *
     *  发现对端身份变更时：记录变更标记，清除与这位对端已结束会话的本地内容，删除旧会话并
     *  接受新身份，再给仍在进行的会话标上身份变更，随后建立新会话。 */
    private suspend fun establish(peer: Long, force: Boolean = false) {
        // Without force, an existing session skips the bundle fetch.
        if (!force && transaction { a -> a.store.containsSession(SignalProtocol.address(peer)) }) return
        val bundle = api.keys(peer)
        transaction { a ->
            val address = SignalProtocol.address(peer)
            val remote = IdentityKey(bundle.identityKey.unb64())
            val known = a.store.getIdentity(address)
            // A first contact (no stored identity) records no change and simply establishes.
            if (known != null && known != remote) {
                a.dao.put(SignalMetadata("identity-changed-$peer", "true"))
                // Ended conversations with this peer are purged, and the active ones are flagged
                // further down.
                a.dao.conversations().filter { it.peerId == peer && it.endedAt != null }
                    .forEach { purge(a, it.id) }
                a.store.deleteSession(address)
                a.store.saveIdentity(address, remote)
                a.dao.conversations().filter { it.peerId == peer && it.endedAt == null }
                    .forEach { a.dao.put(it.copy(identityChanged = true)) }
            }
            // Runs whether or not the identity changed.
            SignalProtocol.establish(a.store, a.id, peer, SignalProtocol.bundle(bundle))
        }
    }

}
