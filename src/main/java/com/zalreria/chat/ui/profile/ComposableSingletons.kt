/*
 * Keeps composable lambdas in fixed object fields, so each button label or empty slot is one
 * shared instance reused across recompositions rather than a new lambda per call.
 */
package com.zalreria.chat.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletons {
    /** 头像裁剪对话框的按钮内容 | Button contents of the avatar crop dialog. */
    object AvatarCropDialogKt {
        /**
         * The cancel label sets its text colour to white; the use label keeps the button's default
         * content colour.
         */
        val cancelButtonContent: @Composable RowScope.() -> Unit = {
            Text("取消", color = Color.White)
        }

        val useButtonContent: @Composable RowScope.() -> Unit = {
            Text(text = "使用")
        }
    }

    /** 对端资料页的共享内容 | Shared contents of the peer profile screen. */
    object PeerProfileScreenKt {
        val emptyContent: @Composable () -> Unit = {}

        val secretChatButtonContent: @Composable RowScope.() -> Unit = {
            Text(text = "发起加密聊天")
        }
    }
}
