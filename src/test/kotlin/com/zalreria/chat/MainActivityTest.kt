package com.zalreria.chat

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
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
        SecondUser(name, "right-password")
        compose.submitLogin(name, "wrong-password", "登录")
        compose.waitForText("登录失败，用户名或密码错误")
        compose.onNodeWithText("用户名").assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText("聊天").fetchSemanticsNodes().isEmpty())
    }

    @Test fun conversationOpenedByASecondUserShowsWithItsLastMessage() {
        val me = freshName("me")
        val other = freshName("other")
        compose.submitLogin(me, "secret123", "注册")
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        SecondUser(other).sendTo(me, "你好，我是$other")
        compose.waitForText("你好，我是$other")
        compose.onNodeWithText(other).assertIsDisplayed()
    }
}
