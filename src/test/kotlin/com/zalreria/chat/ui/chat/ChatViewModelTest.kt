/*
 * Checks that ChatViewModel takes the mute state from the conversation list even when that list
 * has no peer, and keeps the User it was built with. A MockEngine answers /conversations with one
 * muted conversation and every other path with an empty array. The socket opener throws, so
 * nothing connects. The test runs the main looper by hand until the load has landed.
 */
package com.zalreria.chat.ui.chat

import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.ChatSocket
import com.zalreria.chat.data.repository.ChatRepository
import com.zalreria.chat.data.repository.StickerRepository
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The one-to-one chat's view model against a server whose answers the test writes. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun aConversationListedWithoutItsPeerStillGivesTheMuteSwitch() {
        // Conversation 7 is the id passed to the view model below. Its peer is null, so the
        // display name can only come from the User passed in.
        val conversations = """[{"id":7,"type":"normal","peer":null,"muted":true,"createdAt":1}]"""
        val api = ApiClient(
            baseUrl = "http://127.0.0.1:1",
            engine = MockEngine { request ->
                val body = if (request.url.encodedPath.endsWith("/conversations")) conversations else "[]"
                respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
            },
            tokenStore = TokenStore(PreferenceDataStoreFactory.create { File(folder.root, "auth.preferences_pb") }),
        )
        val chat = ChatRepository(api, ChatSocket({ error("offline") }), CoroutineScope(SupervisorJob()))
        val stickers = StickerRepository(PreferenceDataStoreFactory.create { File(folder.root, "stickers.preferences_pb") }, api)
        // As the chat screen does on opening; the load runs on the main thread, which the test idles.
        val viewModel = ChatViewModel(7, User(2, "ann", "Ann"), chat, stickers)
        viewModel.refreshConversation()
        // Idles the main looper every 20 ms for up to five seconds. muted stays null until the
        // load completes, so null means the load has not finished.
        val deadline = System.currentTimeMillis() + 5_000
        while (viewModel.muted.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(true, viewModel.muted.value)
        // The peer is still the constructor's User; the null peer from the list does not replace
        // it.
        assertEquals("Ann", viewModel.peer.value.displayName)
    }
}
