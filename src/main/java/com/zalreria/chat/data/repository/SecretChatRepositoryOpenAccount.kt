/*
 * Builds one user's account from a Room database, a store and a folder in the no-backup area, all
 * named by the user id. The store is initialized and expire runs inside one database transaction.
 * After that, cleanup runs and any file in the folder that no message row points to is deleted.
 */
package com.zalreria.chat.data.repository

import androidx.room.Room
import com.zalreria.chat.crypto.SecretStorage
import com.zalreria.chat.data.local.SecretDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Opens the on-device account for one user, creating it on first use. */
private fun SecretChatRepository.openAccount(userId: Long, scope: CoroutineScope): SecretChatRepository.Account {
    val db = Room.databaseBuilder(context, SecretDatabase::class.java, "secret-$userId.db").build()
    val store = SecretStorage.forAccount(userId)
    // Files in noBackupFilesDir are left out of Android auto backup, and mkdirs does nothing when
    // the folder already exists.
    val files = File(context.noBackupFilesDir, "secret-$userId").apply { mkdirs() }
    val owner = SecretChatRepository.Account(userId, db, store, files, scope)
    db.runInTransaction {
        owner.store.initialize()
        expire(owner)
    }
    cleanup(owner)
    // Drop any attachments on disk that no longer back a live message.
    val referenced = owner.dao.allMedia().mapNotNull { it.localMediaPath }.toSet()
    // If the folder can't be listed, listFiles returns null, and orEmpty then makes this step do
    // nothing.
    files.listFiles().orEmpty().filter { it.absolutePath !in referenced }.forEach(File::delete)
    return owner
}
