/*
 * Room entity that records a message clientId in the deleted table, together with its conversation
 * and an optional order number and sender.
 */
package com.zalreria.chat.data.local

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "deleted")
data class SecretDeletedRow(
    @PrimaryKey val clientId: String, val conversationId: Long,
    val orderNo: Long? = null, val senderId: Long? = null,
)
