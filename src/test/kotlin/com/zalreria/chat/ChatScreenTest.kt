/*
 * Drives the one-to-one chat screen through MainActivity while a SecondUser plays the peer over
 * the API. The checks read either the screen or the server: the peer's fetched messages, or the
 * repository's muted flag. Every test starts from openChatWithPeer, so the peer's conversation is
 * the only one in a freshly registered user's list.
 */
package com.zalreria.chat

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.zalreria.chat.data.repository.BuiltinStickers
import com.zalreria.chat.ui.stickers.stickerDescription
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The one-to-one chat from MainActivity against the backend replacement, with a second user as the peer. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        /**
         * Reading baseUrl starts the shared backend replacement once per JVM and sets chat.baseUrl
         * before any test's Application is created.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.baseUrl }
    }

    private val compose = mainActivityRule()

    @get:Rule val rules = startRules(compose)

    /**
     * JUnit makes a new instance for each test, so each test registers new users on the shared
     * backend.
     */
    private val me = freshName("me")
    private val peerName = freshName("peer")

    /** Registers, lets the peer write first and opens that conversation from the list. */
    private fun openChatWithPeer(): SecondUser {
        // The user is new, so the register button is used, and the guide that a first login opens
        // must be skipped.
        compose.submitLogin(me, "secret123", "注册")
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        val peer = SecondUser(peerName)
        // The peer writes first so that the conversation appears in the list; waiting for its text
        // ensures the row exists before the click.
        peer.sendTo(me, "在吗")
        compose.waitForText("在吗")
        compose.onNodeWithText(peerName).performClick()
        // The composer's placeholder showing means the chat has opened.
        compose.waitForText("输入消息")
        return peer
    }

    private fun send(text: String) {
        compose.onNodeWithText("输入消息").performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    @Test fun textSentInTheChatReachesThePeer() {
        val peer = openChatWithPeer()
        send("在的")
        // textsWith fetches from the server as the peer, so a pass means the message was stored,
        // not just shown locally.
        compose.waitUntil(15_000) { "在的" in peer.textsWith(me) }
    }

    @Test fun peerMessageAppearsInTheOpenChat() {
        val peer = openChatWithPeer()
        peer.sendTo(me, "晚上见")
        compose.waitForText("晚上见")
    }

    @Test fun muteFromTheChatMenuReachesTheServerAndFlipsItsLabel() {
        openChatWithPeer()
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.waitForText("消息免打扰")
        compose.onNodeWithText("消息免打扰").performClick()
        val chats = ApplicationProvider.getApplicationContext<ChatApp>().container.chatRepository
        // single() relies on this user having exactly one conversation; runBlocking lets waitUntil
        // poll the repository on each round.
        compose.waitUntil(15_000) { runBlocking { chats.conversations() }.single().muted }
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.waitForText("取消免打扰")
    }

    @Test fun builtinStickerFromThePanelReachesThePeerAsASticker() {
        val peer = openChatWithPeer()
        // The path is the panel toggle, the sticker tab, the built-in set by its TITLE, then the
        // sticker by its stickerDescription.
        val id = BuiltinStickers.ids.first()
        compose.onNodeWithContentDescription("显示表情面板").performClick()
        compose.onNodeWithText("表情包").performClick()
        compose.onNodeWithContentDescription(BuiltinStickers.TITLE).performClick()
        compose.onNodeWithContentDescription(stickerDescription(id)).performClick()
        // This matches on kind and stickerId, because a sticker carries no text.
        compose.waitUntil(15_000) { peer.messagesWith(me).any { it.kind == "sticker" && it.stickerId == id } }
    }

    @Test fun ownMessageIsRecalledFromItsMenu() {
        val peer = openChatWithPeer()
        send("说错了")
        // Waiting for the server copy first means the recall acts on a stored message.
        compose.waitUntil(15_000) { "说错了" in peer.textsWith(me) }
        compose.onNodeWithText("说错了").performTouchInput { longClick() }
        compose.onNodeWithText("撤回").performClick()
        compose.waitForText("你撤回了一条消息")
    }
}
