/*
 * Covers login, registration, the conversation list and deleting a secret chat, each test using
 * fresh user names on the shared backend. A SecondUser drives the other side through the API: the
 * account with the right password, the sender of messages, or the opener of the secret chat.
 */
package com.zalreria.chat

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.zalreria.chat.data.remote.ConnectionState
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program from MainActivity against the backend replacement: login, registration, the list. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        // Before the Application starts, which builds AppContainer from chat.baseUrl.
        @BeforeClass @JvmStatic fun backend() { TestBackend.baseUrl }
    }

    private val compose = mainActivityRule()

    @get:Rule val rules = startRules(compose)

    @Test fun registeringShowsTheConversationList() {
        compose.submitLogin(freshName("reg"), "secret123", "注册")
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        compose.onNodeWithText("聊天").assertIsDisplayed()
    }

    @Test fun wrongPasswordShowsItsMessageAndStaysOnLogin() {
        val name = freshName("pw")
        // The account is created through the API with the right password; the UI then tries the
        // wrong one.
        SecondUser(name, "right-password")
        compose.submitLogin(name, "wrong-password", "登录")
        compose.waitForText("登录失败，用户名或密码错误")
        compose.onNodeWithText("用户名").assertIsDisplayed()
        // No "聊天" node means the list never opened.
        assertTrue(compose.onAllNodesWithText("聊天").fetchSemanticsNodes().isEmpty())
    }

    @Test fun conversationOpenedByASecondUserShowsWithItsLastMessageAndUnreadCount() {
        val me = freshName("me")
        val other = freshName("other")
        compose.submitLogin(me, "secret123", "注册")
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        // apply returns the same SecondUser, so both messages go into one conversation and leave
        // two unread.
        SecondUser(other).apply { sendTo(me, "在吗") }.sendTo(me, "你好，我是$other")
        compose.waitForText("你好，我是$other")
        compose.onNodeWithText(other).assertIsDisplayed()
        // The unread badge should read 2 after the two messages.
        compose.waitForText("2")
    }

    /** Pause and resume, as on a return to the app: the list reloads. */
    private fun reloadList() = compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

    @Test fun secretChatDeletedFromTheListStaysGoneAndThePeerCanDeleteItsEndedCopy() {
        val me = freshName("me")
        val peerName = freshName("peer")
        val peer = SecondUser(peerName)
        compose.submitLogin(me, "secret123", "注册")
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        // The app publishes its keys when the session starts; then the peer can open a secret chat.
        val app = ApplicationProvider.getApplicationContext<ChatApp>()
        compose.waitUntil(15_000) { app.container.chatRepository.connectionState.value == ConnectionState.CONNECTED }
        // The id lets the peer's side of this secret chat be looked up in its own list later.
        val id = peer.openSecretWith(me)
        // The peer opened the chat while the list was showing, so a reload is needed for its row
        // to appear.
        reloadList()
        compose.waitForText(peerName)
        compose.onNodeWithText(peerName).performTouchInput { longClick() }
        compose.onNodeWithText("删除加密聊天").performClick()
        // This confirms the deletion in the dialog that the menu item opens.
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(peerName).fetchSemanticsNodes().isEmpty() }
        reloadList()
        // The empty-list text after a second reload shows the deleted chat did not come back from
        // the server.
        compose.waitForText("从一句你好开始")
        // The peer still lists its copy, but marked as ended.
        assertTrue(peer.listed(id)!!.endedAt != null)
        peer.deleteSecret(id)
        // After the peer deletes its ended copy, the chat is gone from its list too.
        assertNull(peer.listed(id))
    }
}
