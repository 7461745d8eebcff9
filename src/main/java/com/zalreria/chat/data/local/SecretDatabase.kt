/*
 * Room database at schema version 1 over six entity tables, all reached through the single
 * SecretDao returned by secretDao.
 */
package com.zalreria.chat.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SignalMetadata::class, SecretOutboxRow::class, SecretMessageRow::class, SecretConversationRow::class, SecretDeletedRow::class, SecretSeenRow::class], version = 1, exportSchema = false)
abstract class SecretDatabase : RoomDatabase() { abstract fun secretDao(): SecretDao }
