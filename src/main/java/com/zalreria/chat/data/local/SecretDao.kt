/*
 * Declares Room queries over the metadata, outbox, messages, seen, deleted and conversations
 * tables. The put overloads are chosen by row type. Metadata and conversation rows replace any
 * existing row with the same primary key. Outbox, message, deleted and seen rows are dropped if
 * the key already exists. Methods that return plain values run synchronously on the calling
 * thread, while the Flow methods emit again whenever the tables they read change.
 */
package com.zalreria.chat.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SecretDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun put(row: SignalMetadata)
    @Query("SELECT json FROM metadata WHERE name = :name") fun metadata(name: String): String?
    @Insert(onConflict = OnConflictStrategy.IGNORE) fun put(row: SecretOutboxRow)
    /**
     * Rows come back oldest first by createdAt, so pending sends are replayed in the order they
     * were queued.
     */
    @Query("SELECT * FROM outbox ORDER BY createdAt") fun pending(): List<SecretOutboxRow>
    @Query("DELETE FROM outbox WHERE conversationId = :conversationId") fun deleteOutboxFor(conversationId: Long)
    @Query("SELECT * FROM outbox WHERE clientId = :clientId") fun outbox(clientId: String): SecretOutboxRow?
    @Query("DELETE FROM outbox WHERE clientId = :clientId") fun deleteOutbox(clientId: String)
    @Insert(onConflict = OnConflictStrategy.IGNORE) fun put(row: SecretMessageRow)
    /**
     * Rows with a non-null deletedAt are left out, and observeMessages applies the same filter.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND deletedAt IS NULL ORDER BY orderNo") fun messages(conversationId: Long): List<SecretMessageRow>
    @Query("SELECT * FROM messages WHERE mediaId IS NOT NULL") fun allMedia(): List<SecretMessageRow>
    /**
     * The comparison is inclusive, so a message whose expiresAt equals now is already returned.
     * Rows with a null expiresAt never match.
     */
    @Query("SELECT * FROM messages WHERE expiresAt IS NOT NULL AND expiresAt <= :now") fun expired(now: Long): List<SecretMessageRow>
    @Query("SELECT * FROM messages WHERE clientId = :id LIMIT 1") fun message(id: String): SecretMessageRow?
    @Query("SELECT EXISTS(SELECT 1 FROM seen WHERE clientId = :id)") fun seen(id: String): Boolean
    @Insert(onConflict = OnConflictStrategy.IGNORE) fun put(row: SecretDeletedRow)
    @Query("SELECT * FROM deleted WHERE clientId = :id LIMIT 1") fun deleted(id: String): SecretDeletedRow?
    @Insert(onConflict = OnConflictStrategy.IGNORE) fun put(row: SecretSeenRow)
    /**
     * Order numbers are shared across all conversations. On an empty table this returns 1, and if
     * the highest orderNo is 41 it returns 42.
     */
    @Query("SELECT COALESCE(MAX(orderNo), 0) + 1 FROM messages") fun nextOrder(): Long
    @Query("SELECT * FROM conversations ORDER BY createdAt DESC") fun conversations(): List<SecretConversationRow>
    @Query("SELECT * FROM conversations WHERE id = :id") fun observeConversation(id: Long): Flow<SecretConversationRow?>
    @Query("SELECT * FROM conversations WHERE id = :id") fun conversation(id: Long): SecretConversationRow?
    @Query("SELECT * FROM messages WHERE conversationId = :id AND deletedAt IS NULL ORDER BY orderNo") fun observeMessages(id: Long): Flow<List<SecretMessageRow>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun put(row: SecretConversationRow)
    /**
     * Removes only the conversation row. Its messages and outbox rows are removed separately
     * through deleteMessage and deleteOutboxFor.
     */
    @Query("DELETE FROM conversations WHERE id = :id") fun deleteConversation(id: Long)
    @Query("DELETE FROM messages WHERE clientId = :id") fun deleteMessage(id: String)
}
