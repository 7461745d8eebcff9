package com.zalreria.chat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** version.json, as the backend replacement serves it, offering versionCode 9 (installed: 8). */
fun versionJson(minVersionCode: Int, versionCode: Int = 9) = """
    {"versionCode": $versionCode, "versionName": "0.5.0", "minVersionCode": $minVersionCode,
     "apkUrl": "${TestBackend.baseUrl}/downloads/chat-9.apk", "sizeBytes": 12345678,
     "sha256": "${"ab".repeat(32)}", "publishedAt": "2026-12-01", "notes": "修复若干问题"}
""".trimIndent()

/** An optional offer: the prompt shows over the login screen and can be postponed. */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    companion object {
        // Set before the Application starts: its first update check runs in ChatApp.onCreate.
        @BeforeClass @JvmStatic fun offer() { TestBackend.backend!!.versionJson = versionJson(minVersionCode = 1) }
        @AfterClass @JvmStatic fun withdraw() { TestBackend.backend!!.versionJson = null }
    }

    private val compose = mainActivityRule()

    @get:Rule val rules = startRules(compose)

    @Test fun higherVersionIsOfferedAndCanBePostponed() {
        compose.waitForText("发现新版本 0.5.0")
        compose.onNodeWithText("约 12.3 MB").assertIsDisplayed()
        compose.onNodeWithText("稍后").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("发现新版本 0.5.0").fetchSemanticsNodes().isEmpty() }
    }
}

/** A mandatory offer (minVersionCode above 8): no way to postpone, Back does not close it. */
@RunWith(RobolectricTestRunner::class)
class MandatoryUpdateTest {
    companion object {
        @BeforeClass @JvmStatic fun offer() { TestBackend.backend!!.versionJson = versionJson(minVersionCode = 9) }
        @AfterClass @JvmStatic fun withdraw() { TestBackend.backend!!.versionJson = null }
    }

    private val compose = mainActivityRule()

    @get:Rule val rules = startRules(compose)

    @Test fun mandatoryUpdateCannotBePostponed() {
        compose.waitForText("需要更新")
        assertTrue(compose.onAllNodesWithText("稍后").fetchSemanticsNodes().isEmpty())
        // Back goes to the dialog's window, which is the latest dialog shown.
        compose.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        // A postponement would be stored and applied within this time.
        Thread.sleep(1_000)
        compose.waitForIdle()
        compose.onNodeWithText("需要更新").assertIsDisplayed()
        compose.onNodeWithText("打开下载页面").assertIsDisplayed()
    }
}
