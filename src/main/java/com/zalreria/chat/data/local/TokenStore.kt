/*
 * Keeps the signed-in user's access and refresh tokens in their own preferences file. Both are
 * saved and cleared together, so tokens is null unless the whole pair is stored.
 */
package com.zalreria.chat.data.local

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The stored pair of the signed-in session. */
data class AuthTokens(val accessToken: String, val refreshToken: String)

class TokenStore(private val store: DataStore<Preferences>) {

    val accessToken: Flow<String?> = store.data.map { it[ACCESS] }

    val refreshToken: Flow<String?> = store.data.map { it[REFRESH] }

    /** Null while no pair is stored. */
    val tokens: Flow<AuthTokens?> = store.data.map { prefs ->
        val access = prefs[ACCESS] ?: return@map null
        val refresh = prefs[REFRESH] ?: return@map null
        AuthTokens(access, refresh)
    }

    suspend fun current(): AuthTokens? = tokens.first()

    suspend fun save(tokens: AuthTokens) {
        store.edit {
            it[ACCESS] = tokens.accessToken
            it[REFRESH] = tokens.refreshToken
        }
    }

    suspend fun clear() {
        store.edit {
            it.remove(ACCESS)
            it.remove(REFRESH)
        }
    }

    private companion object {
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
    }
}
