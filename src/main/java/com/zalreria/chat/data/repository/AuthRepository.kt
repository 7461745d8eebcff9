package com.zalreria.chat.data.repository

import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.dto.TokenPair
import com.zalreria.chat.data.remote.toTokens
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Owns login, registration and logout, and the derivation of "is the user signed in?" from
 * whether tokens are persisted.
 */
class AuthRepository(
    private val api: ApiClient,
    private val tokenStore: TokenStore,
) {
    /** True while tokens are stored. */
    fun isLoggedIn(): Flow<Boolean> = AuthTokenPresenceFlow(tokenStore.tokens).distinctUntilChanged()

    /**
     * Tokens are saved only once the server call returns, so a failed call saves nothing.
     */
    suspend fun register(username: String, password: String) = signIn(api.register(username, password))

    suspend fun login(username: String, password: String) = signIn(api.login(username, password))

    /**
     * Asks the server to end the session, then wipes the local session. The local wipe always
     * happens; failures of the server call other than cancellation are ignored.
     */
    suspend fun logout() {
        try {
            api.logout()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, and the finally block below
            // still clears the session.
            throw e
        } catch (e: Exception) {
            // Ignored: the local session is wiped regardless.
        } finally {
            // Clearing the store flips isLoggedIn to false; the cached pair is dropped after, so
            // no later request reuses the old tokens.
            tokenStore.clear()
            api.clearCachedTokens()
        }
    }

    private suspend fun signIn(tokens: TokenPair) {
        tokenStore.save(tokens.toTokens())
        // Force the client to read the fresh tokens rather than any cached pair.
        api.clearCachedTokens()
    }
}
