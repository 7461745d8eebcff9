/*
 * Exercises group chats through MainActivity: creating one from the list, renaming it, setting its
 * avatar, and sending into it. Except in the creation test, the group is made by another account
 * through SecondUser.createGroup before this user logs in. That owner account then reads the
 * server-side results back: the avatar version and the group's texts.
 */
package com.zalreria.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Groups from MainActivity against the backend replacement: create from the list, details, sending. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.baseUrl }
    }

    private val compose = mainActivityRule()

    @get:Rule val rules = startRules(compose)

    private val me = freshName("me")
    private val title = freshName("群")

    /** Waits until the group chat has loaded its group, which enables the composer's text field. */
    private fun waitForComposer() = compose.waitUntil(15_000) {
        // This polls for any enabled node with a set-text action, since the composer's field stays
        // disabled until the group has loaded.
        compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /** A second user makes a group with me and a third user; I log in and open it from the list. */
    private fun openGroupOfAnother(): SecondUser {
        // Registering me through the API means the UI logs in with 登录 rather than 注册, and the
        // owner can find me by search.
        SecondUser(me)
        val owner = SecondUser(freshName("owner"))
        val third = freshName("third")
        SecondUser(third)
        // With the owner, me and the third user, the group has three members, which the "3 位成员"
        // checks below expect.
        owner.createGroup(title, me, third)
        compose.submitLogin(me, "secret123", "登录")
        compose.skipGuide()
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        waitForComposer()
        return owner
    }

    @Test fun newGroupFromTheListOpensItsChatAndShowsInTheList() {
        compose.submitLogin(me, "secret123", "注册")
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        // The members are registered through the API first so the member search can find them;
        // onEach keeps the list of names.
        val members = listOf(freshName("a"), freshName("b")).onEach { SecondUser(it) }
        compose.onNodeWithContentDescription("新建群聊").performClick()
        compose.waitForText("群名")
        compose.onNodeWithText("群名").performTextInput(title)
        for (name in members) {
            // Index 1 is the second text-input node, after the group-name field. Replacing its
            // text clears the previous search.
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(name)
            compose.waitForText("@$name")
            // Clicking the "@name" result adds that user to the selection.
            compose.onNodeWithText("@$name").performClick()
        }
        // The button's count, 2, is the number of selected members.
        compose.onNodeWithText("创建（2）").performClick()
        waitForComposer()
        compose.onNodeWithContentDescription("返回").performClick()
        // The list reloads after Back: its row, once the chat (and its text field) has gone.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun groupIsRenamedFromItsDetails() {
        openGroupOfAnother()
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("群资料").performClick()
        // The count covers the owner, me and the third user.
        compose.waitForText("3 位成员")
        compose.onNodeWithText("3 位成员").performClick()
        // This expects exactly one text field on screen, the editable title.
        compose.onNode(hasSetTextAction()).performTextReplacement("新$title")
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("新$title")
    }

    /** The photo picker answers with a PNG that the test writes; cropped, it goes up as the avatar. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun pickedImageBecomesTheGroupAvatar() {
        val owner = openGroupOfAnother()
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("群资料").performClick()
        compose.waitForText("3 位成员")
        // The avatar is found by its click action's label because it has no text; [0] takes the
        // first match.
        compose.onAllNodes(SemanticsMatcher("click label 更换群头像") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "更换群头像"
        })[0].performClick()
        // A 300 by 200 image is not square, so it goes through the crop step before upload.
        val png = File.createTempFile("avatar", ".png").apply {
            ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", this)
        }
        val activity = shadowOf(compose.activity)
        // The shadow activity recorded the picker launch; receiveResult answers it with the file's
        // Uri as the chosen image.
        val pick = activity.nextStartedActivityForResult
        compose.runOnUiThread { activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        // "应用" becomes enabled once the cropper has loaded the image.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("应用") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("应用").performClick()
        compose.waitForText("群头像已更新")
        // The owner reads the avatar version from the server, so a non-null value means the upload
        // reached it.
        assertNotNull(owner.groupAvatarVersion(title))
    }

    @Test fun messageSentInTheGroupReachesAMember() {
        val owner = openGroupOfAnother()
        compose.onNodeWithText("输入消息").performTextInput("大家好")
        compose.onNodeWithContentDescription("发送").performClick()
        // groupTexts fetches from the server as the owner, so a pass means the message was stored
        // for the group.
        compose.waitUntil(15_000) { "大家好" in owner.groupTexts(title) }
    }
}
