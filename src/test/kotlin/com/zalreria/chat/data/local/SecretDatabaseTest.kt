/*
 * Builds SecretDatabase in memory through Room under Robolectric and checks that SecretDao writes
 * and reads back three kinds of rows: seen-message markers, SignalMetadata values and secret
 * conversation rows.
 */
package com.zalreria.chat.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // no app start: just this class
class SecretDatabaseTest {
    /**
     * The database is held only in memory, so each test instance starts empty and the data is gone
     * after close; main-thread queries are allowed because the DAO calls below run directly on the
     * test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SecretDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val dao = db.secretDao()

    @After fun close() = db.close()

    @Test
    fun opensThroughRoomAndStoresRows() {
        dao.put(SecretSeenRow("m1", 7))
        dao.put(SecretSeenRow("m1", 7)) // a repeat is no error
        assertTrue(dao.seen("m1"))
        assertFalse(dao.seen("m2"))

        dao.put(SignalMetadata("signed-id", "42"))
        assertEquals("42", dao.metadata("signed-id"))

        dao.put(SecretConversationRow(id = 7, peerId = 3, createdAt = 1, peerJson = "{}", ttlSeconds = 30))
        assertEquals(30, dao.conversation(7)?.ttlSeconds)
    }
}
