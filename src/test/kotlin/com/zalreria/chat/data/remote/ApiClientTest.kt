/*
 * Checks how ApiClient turns a non-success answer into ApiException. The MockEngine returns one
 * fixed status and JSON content type for every request, so the base URL is never contacted.
 */
package com.zalreria.chat.data.remote

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zalreria.chat.data.local.TokenStore
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ApiClientTest {
    @get:Rule val folder = TemporaryFolder()

    private fun client(status: HttpStatusCode, body: String) = ApiClient(
        baseUrl = "http://127.0.0.1:1",
        engine = MockEngine { respond(body, status, headersOf(HttpHeaders.ContentType, "application/json")) },
        tokenStore = TokenStore(PreferenceDataStoreFactory.create { File(folder.root, "auth.preferences_pb") }),
    )

    /**
     * Runs the call and returns the ApiException it throws. If nothing is thrown, fail() raises an
     * AssertionError, which the catch does not take. The throw after it only types the try block
     * as Nothing.
     */
    private fun failure(block: suspend () -> Unit): ApiException = runBlocking {
        try { block(); fail("no ApiException"); throw IllegalStateException() } catch (e: ApiException) { e }
    }

    @Test
    fun nonSuccessCarriesTheServersErrorCode() {
        val e = failure { client(HttpStatusCode.Conflict, """{"error":"username_taken","message":"taken"}""").register("ann", "pw123456") }
        assertEquals(409, e.status)
        assertEquals("username_taken", e.code)
    }

    @Test
    fun bodyWithoutErrorCodeGivesHttpStatusCode() {
        // The body is not JSON with an error field, so the code is built from the status (502
        // gives http_502) and the raw body becomes the message.
        val e = failure { client(HttpStatusCode.BadGateway, "upstream down").searchUsers("a") }
        assertEquals("http_502", e.code)
        assertEquals("upstream down", e.message)
    }
}
