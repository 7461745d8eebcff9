/*
 * Checks TokenStore over a real DataStore file: nothing is stored at first, a saved pair reads
 * back through current() and the flows, and clear() empties every view.
 */
package com.zalreria.chat.data.local

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // no app start: just this class
class TokenStoreTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun keepsReadsAndClearsThePair() = runBlocking {
        // The file lives in the per-test TemporaryFolder, so each run starts with no stored pair
        // and current() returns null.
        val store = TokenStore(PreferenceDataStoreFactory.create { File(folder.root, "auth.preferences_pb") })
        assertNull(store.current())

        store.save(AuthTokens("a.b.c", "r1"))
        assertEquals(AuthTokens("a.b.c", "r1"), store.current())
        assertEquals("r1", store.refreshToken.first())

        store.clear()
        // After clear, both the pair flow and the access-token flow emit null rather than the old
        // values.
        assertNull(store.tokens.first())
        assertNull(store.accessToken.first())
    }
}
