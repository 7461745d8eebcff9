/*
 * Exposes two boolean flags from a preferences DataStore as flows and writes them through suspend
 * edits, so each flow emits again after a write; missing keys fall back to defaults.
 */
package com.zalreria.chat.background

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Background preferences kept in a [DataStore].
 */
class BackgroundSettings(private val store: DataStore<Preferences>) {

    val enabled: Flow<Boolean> =
        store.data.map { it[ENABLED] ?: true } // default ON

    /** Whether the one-time guide has been shown. */
    val guideShown: Flow<Boolean> =
        store.data.map { it[GUIDE_SHOWN] ?: false }

    suspend fun setEnabled(value: Boolean) {
        store.edit { it[ENABLED] = value }
    }

    /**
     * Only ever sets true; nothing here clears it, so guideShown stays true once written.
     */
    suspend fun markGuideShown() {
        store.edit { it[GUIDE_SHOWN] = true }
    }

    companion object {
        /**
         * Saved values are found by these name strings, so renaming one loses what was stored
         * under it.
         */
        private val ENABLED = booleanPreferencesKey("enabled")
        private val GUIDE_SHOWN = booleanPreferencesKey("guide_shown")
    }
}
