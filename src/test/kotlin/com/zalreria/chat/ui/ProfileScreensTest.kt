package com.zalreria.chat.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zalreria.chat.SecondUser
import com.zalreria.chat.TestBackend
import com.zalreria.chat.freshName
import com.zalreria.chat.mainActivityRule
import com.zalreria.chat.skipGuide
import com.zalreria.chat.startRules
import com.zalreria.chat.submitLogin
import com.zalreria.chat.versionJson
import com.zalreria.chat.waitForText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Profile, notification settings, user search and peer profile, from MainActivity against the
 * backend replacement, on the README start's phone-sized screen (where the name dialog must open).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.baseUrl }
    }

    private val compose = mainActivityRule()

    @get:Rule val rules = startRules(compose)

    /** Registers a new user whose name (and so the avatar's initial) starts with "P". */
    private fun register() = compose.submitLogin(freshName("P"), "secret123", "注册")

    /** The list's profile button: an icon until the own profile loads, then the avatar's initial. */
    private fun openProfile() {
        compose.waitForText("从一句你好开始")
        compose.onNode(hasClickAction() and (hasContentDescription("个人") or hasText("P"))).performClick()
        // The rows of the own profile show once it has loaded.
        compose.waitForText("昵称")
    }

    @Test fun firstLoginGuideTurnsBackgroundReceivingOff() {
        register()
        compose.waitForText("后台接收消息")
        compose.onNodeWithText("后台接收消息").performClick()
        // The switch follows the stored setting once the write lands.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("后台接收消息", substring = true) and isOff()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("完成").performClick()
        openProfile()
        compose.waitForText("后台接收已关闭")
    }

    @Test fun renameShowsTheValidationMessageThenSaves() {
        register()
        compose.skipGuide()
        openProfile()
        compose.onNodeWithText("昵称").performClick()
        compose.waitForText("修改昵称")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("昵称不能为空")
        compose.onNode(hasSetTextAction()).performTextInput("新昵称")
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("昵称已更新")
        compose.onAllNodesWithText("新昵称").onFirst().assertIsDisplayed()
    }

    @Test fun logoutReturnsToLogin() {
        register()
        compose.skipGuide()
        openProfile()
        // The row sits below the fold of the default screen; a semantics click needs no scrolling.
        compose.onNodeWithText("退出登录").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("注册")
        compose.onNodeWithText("登录").assertIsDisplayed()
    }

    /** The app's start already made the automatic check, so only a manual one reaches the server again. */
    @Test fun checkForUpdatesTellsThereIsNoNewerVersion() {
        register()
        compose.skipGuide()
        openProfile()
        // The installed version (8) is the newest one offered.
        TestBackend.backend!!.versionJson = versionJson(minVersionCode = 1, versionCode = 8)
        try {
            compose.onNodeWithText("检查更新").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
        } finally {
            TestBackend.backend!!.versionJson = null
        }
    }

    @Test fun userSearchFindsASecondUserWhoseProfileOpensAChat() {
        val other = freshName("other")
        SecondUser(other)
        register()
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        compose.onAllNodesWithText("查找用户").onFirst().performClick()
        compose.waitForText("搜索用户名")
        compose.onNode(hasSetTextAction()).performTextInput(other)
        compose.waitForText("@$other")
        compose.onNodeWithText("@$other").performClick()
        compose.waitForText("用户名：$other")
        compose.onNodeWithText("发消息").performClick()
        compose.waitForText("输入消息")
    }
}
