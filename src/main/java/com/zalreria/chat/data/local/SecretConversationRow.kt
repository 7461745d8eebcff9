/*
 * Room entity for one conversations row, keyed by a numeric id, holding peer data as JSON
 * alongside mute, timer, read-position and safety flags.
 */
package com.zalreria.chat.data.local

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The defaults mean a row can be built from id, peerId, createdAt and peerJson alone.
 */
@Keep
@Entity(tableName = "conversations")
data class SecretConversationRow(
    @PrimaryKey val id: Long, val peerId: Long, val createdAt: Long, val peerJson: String,
    val muted: Boolean = false, val endedAt: Long? = null, val ttlSeconds: Int = 0, val timerAt: Long = 0, val timerId: String = "",
    val lastReadClientId: String? = null, val peerReadOrder: Long = 0, val initiatedByMe: Boolean = false, val safetyChanged: Boolean = false,
)
