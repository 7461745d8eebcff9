/*
 * Maps each secret-chat message, in input order, to a ChatItem and resolves reply quotes against
 * the same list through a clientId index. Direction comes from comparing the sender with peer, and
 * that flag drives send status, sent time, read receipts and the sender passed to the repository
 * summary.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.data.repository.SecretChatRepository
import com.zalreria.chat.data.repository.SecretMessage

/**
 * 把密信消息转换成聊天列表项。
 */
fun secretChatItems(
    messages: List<SecretMessage>,
    peer: Long,
    repo: SecretChatRepository,
): List<ChatItem> {
    // 按 clientId 索引，用于查找被引用的消息。
    val byId = messages.associateBy { it.row.clientId }
    return messages.map { (row, content) ->
        val mine = row.senderId != peer
        // Kinds in USER_KINDS show their own content; any other kind gets a summary from repo
        // instead.
        val user = content.kind in SecretChatRepository.USER_KINDS
        // Quotes are looked up only in this list, so a target outside it shows as a deleted
        // placeholder, and a quoted target is never marked recalled.
        val quoted = content.replyToId?.let { id ->
            when (val target = byId[id]) {
                // 被引用的消息已不在列表中。
                null -> QuotedMessage(id, fromPeer = false, MessageKind.OTHER, text = null, recalled = false, deleted = true)
                else -> QuotedMessage(
                    id,
                    fromPeer = target.row.senderId == peer,
                    MessageKind.of(target.content.kind),
                    target.content.text,
                    recalled = false,
                )
            }
        }
        ChatItem(
            clientId = row.clientId,
            mine = mine,
            // 解密失败的消息按文字渲染。
            kind = if (content.kind == "error") MessageKind.TEXT else MessageKind.of(content.kind),
            text = content.text,
            // 自己尚未发出的消息没有发送时间；对端消息退回到创建时间。
            sentAt = row.sentAt ?: row.createdAt.takeUnless { mine },
            recalled = false,
            status = when {
                // Incoming messages carry no send status; for own messages, a row status of
                // "uploading" maps to SENDING and also sets mediaUploading.
                !mine -> null
                // 发送失败与上传失败都算失败，其余未完成状态一律视为发送中。
                row.status == "failed" || row.status == "upload_failed" -> SendStatus.FAILED
                row.status == "sent" -> SendStatus.SENT
                else -> SendStatus.SENDING
            },
            errorCode = row.error,
            maybeOnServer = true,
            retryOnReconnect = row.error == null,
            read = mine && row.read,
            mediaId = null,
            localMediaPath = row.localMediaPath,
            durationMs = content.durationMs,
            uploading = row.status == "uploading",
            replyToId = content.replyToId,
            quote = quoted,
            stickerId = content.stickerId,
            secret = true,
            systemText = if (user) null else repo.summary(content, account = if (mine) row.senderId else -1),
            expiresAt = row.expiresAt,
        )
    }
}
