/*
 * Room entity that stores one opaque serialized record per string key in the prekeys table.
 */
package com.zalreria.chat.data.local

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "prekeys")
data class PreKeyRow(@PrimaryKey val id: String, val record: ByteArray)
