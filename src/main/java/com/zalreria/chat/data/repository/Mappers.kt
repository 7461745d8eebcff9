/*
 * Converts network DTOs into UI models, calling the other toModel extensions here for nested
 * parts, so a message maps its reply preview and sender, and a conversation maps its peer and last
 * message. Message kinds are parsed by MessageKind.of, and a null kind on a message is passed as
 * an empty string.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.GroupInfo
import com.zalreria.chat.data.model.GroupSummary
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.Presence
import com.zalreria.chat.data.model.ReplyPreview
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.remote.dto.ConversationDto
import com.zalreria.chat.data.remote.dto.GroupDto
import com.zalreria.chat.data.remote.dto.MessageDto
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.ReplyPreviewDto
import com.zalreria.chat.data.remote.dto.UserDto

/** Wire DTOs -> UI models. Pure functions, no Android dependencies. */

fun UserDto.toModel() = User(id = id, username = username, displayName = displayName,
    avatarVersion = avatarVersion)

/**
 * The reply preview and sender are mapped only when present, and absent ones stay null.
 */
fun MessageDto.toModel() = Message(
    clientId = clientId,
    conversationId = conversationId,
    senderId = senderId,
    sentAt = sentAt,
    kind = MessageKind.of(kind),
    text = text,
    mediaId = mediaId,
    replyToId = replyToId,
    durationMs = durationMs,
    recalledAt = recalledAt,
    replyTo = replyTo?.toModel(),
    stickerId = stickerId,
    sender = sender?.toModel(),
)

/**
 * This is the same mapping as for MessageDto, except that recalledAt is always null.
 */
fun MessageFrame.toModel() = Message(
    clientId = clientId,
    conversationId = conversationId,
    senderId = senderId,
    sentAt = sentAt,
    kind = MessageKind.of(kind ?: ""),
    text = text,
    mediaId = mediaId,
    replyToId = replyToId,
    durationMs = durationMs,
    recalledAt = null,
    replyTo = replyTo?.toModel(),
    stickerId = stickerId,
    sender = sender?.toModel(),
)

/**
 * The kind goes to MessageKind.of as it is, without the empty-string fallback that the message
 * frame mapper uses.
 */
fun ReplyPreviewDto.toModel() = ReplyPreview(
    clientId = clientId,
    senderId = senderId,
    kind = MessageKind.of(kind),
    text = text,
    recalled = recalled,
    sender = sender?.toModel(),
)

/**
 * secret is true only when type is exactly "secret".
 * Presence is built even without a peer, with userId 0 and the peer online and last-seen fields as
 * given.
 */
fun ConversationDto.toModel() = Conversation(
    id = id, secret = (type == "secret"), peer = peer?.toModel(), muted = muted,
    peerLastReadClientId = peerLastReadClientId,
    lastMessage = lastMessage?.toModel(),
    unreadCount = unreadCount, createdAt = createdAt,
    peerPresence = Presence(userId = peer?.id ?: 0L, online = peerOnline, lastSeenAt = peerLastSeenAt),
    endedAt = endedAt,
    group = group?.let { GroupSummary(it.title, it.ownerId, it.avatarVersion, it.memberCount) },
)

/**
 * Each member is mapped by its own toModel, keeping the list order.
 */
fun GroupDto.toModel() = GroupInfo(
    id = id, title = title, ownerId = ownerId, avatarVersion = avatarVersion,
    createdAt = createdAt, endedAt = endedAt,
    members = members.map { it.toModel() },
)
