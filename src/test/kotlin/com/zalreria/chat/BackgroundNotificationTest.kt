package com.zalreria.chat

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.zalreria.chat.background.ReceiveService
import com.zalreria.chat.data.remote.ConnectionState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Background receiving from MainActivity: a peer's message while the app is away, and the notification's tap; none for a muted chat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundNotificationTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.baseUrl }
    }

    private val compose = mainActivityRule()

    @get:Rule val rules = startRules(compose)

    @Test fun peerMessageInTheBackgroundIsNotifiedAndItsTapOpensTheChat() {
        val me = freshName("me")
        val peerName = freshName("peer")
        val peer = SecondUser(peerName)
        val quietName = freshName("quiet")
        val quiet = SecondUser(quietName)
        compose.submitLogin(me, "secret123", "注册")
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        val app = ApplicationProvider.getApplicationContext<ChatApp>()
        // A conversation muted from its row's menu stays silent.
        quiet.sendTo(me, "先来")
        compose.waitForText("先来")
        compose.onNodeWithText(quietName).performTouchInput { longClick() }
        compose.onNodeWithText("消息免打扰").performClick()
        compose.waitUntil(15_000) { runBlocking { app.container.chatRepository.conversations() }.single().muted }
        // Logged in with background receiving on: the system creates the service it started.
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(ReceiveService::class.java, shadowOf(app).nextStartedService).create()
        // The socket is up once the session has started (the secret-chat keys come first).
        compose.waitUntil(15_000) { app.container.chatRepository.connectionState.value == ConnectionState.CONNECTED }
        // Away: ProcessLifecycleOwner reports the stop after its delay.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        quiet.sendTo(me, "别打扰")
        peer.sendTo(me, "晚上见")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitUntil(15_000) { notifications.allNotifications.any { it.channelId == "messages" } }
        // Messages are handled in turn: the muted one came first and posted nothing.
        val notification = notifications.allNotifications.single { it.channelId == "messages" }
        assertEquals(peerName to "晚上见", notification.extras.getString(Notification.EXTRA_TITLE) to
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The tap delivers the notification's intent to the running MainActivity.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val intent = shadowOf(notification.contentIntent).savedIntent
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }
        compose.waitForText("输入消息")
        compose.onNodeWithText("晚上见").assertExists()
    }
}
