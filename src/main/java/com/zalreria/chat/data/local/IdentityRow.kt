/*
 * Room entity that stores one serialized record per string key in the identities table.
 */
package com.zalreria.chat.data.local

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "identities")
data class IdentityRow(@PrimaryKey val id: String, val record: ByteArray)
