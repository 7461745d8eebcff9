/*
 * Holds the fixed content slots that the profile screen passes to its page title and to three
 * dialogs: nickname editing, avatar removal and logout. Each value is built once, when the object
 * is first used, and is then reused on every recomposition, since none of them reads outside
 * state. Title, icon and body slots are typed @Composable () -> Unit. Button labels take a
 * RowScope receiver to match button content. Each instance gets its own integer key, and that key
 * matches the number in its field name.
 */
package com.zalreria.chat.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon

/**
 * ProfileScreen.kt 中不捕获外部变量的 composable lambda 单例。
 * composableLambdaInstance 返回的 ComposableLambda 按对应的 composable 函数类型使用。
 */
internal object `ComposableSingletons$ProfileScreenKt` {

    // ── 页面标题 ──
    internal val `lambda$_1863649271`: @Composable () -> Unit = composableLambdaInstance(
        -1863649271, false, @Composable {
            // A negative key appears in the field name as a leading underscore, as with
            // -1863649271 here; the false flag marks the lambda untracked.
            Text("我")
        }
    ) as @Composable () -> Unit

    // ── 修改昵称对话框 ──
    // 标题
    internal val `lambda$1180114969`: @Composable () -> Unit = composableLambdaInstance(
        1180114969, false, @Composable {
            // Only this dialog's title and its cancel label are kept here, because both stay the
            // same whatever the entered nickname.
            Text("修改昵称")
        }
    ) as @Composable () -> Unit

    // ── 退出登录对话框 ──
    // 取消按钮文字
    internal val `lambda$_1250546186`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1250546186, false, @Composable { _: RowScope ->
            Text("取消")
        }
    ) as @Composable RowScope.() -> Unit

    // ── 删除头像对话框 ──
    // 标题
    internal val `lambda$_13211889`: @Composable () -> Unit = composableLambdaInstance(
        -13211889, false, @Composable {
            Text("删除头像？")
        }
    ) as @Composable () -> Unit

    /**
     * Body slot of the avatar removal dialog, stating that the first character of the nickname
     * becomes the avatar.
     */
    internal val `lambda$271924014`: @Composable () -> Unit = composableLambdaInstance(
        271924014, false, @Composable {
            Text("删除后，将以昵称的首字作为头像。")
        }
    ) as @Composable () -> Unit

    // 取消按钮文字
    internal val `lambda$_1614012684`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1614012684, false, @Composable { _: RowScope ->
            Text("取消")
        }
    ) as @Composable RowScope.() -> Unit

    // 删除按钮文字
    internal val `lambda$2110682806`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        2110682806, false, @Composable { _: RowScope ->
            Text("删除", color = MaterialTheme.colorScheme.error)
        }
    ) as @Composable RowScope.() -> Unit

    // ── 退出登录对话框 ──
    // 图标
    internal val `lambda$65118706`: @Composable () -> Unit = composableLambdaInstance(
        65118706, false, @Composable {
            // The icon slot has no receiver, so it uses the same type as the title and body slots.
            AppIcon(R.drawable.ic_logout)
        }
    ) as @Composable () -> Unit

    /**
     * Title slot of the logout dialog.
     */
    internal val `lambda$350254609`: @Composable () -> Unit = composableLambdaInstance(
        350254609, false, @Composable {
            Text("退出登录？")
        }
    ) as @Composable () -> Unit

    internal val `lambda$635390512`: @Composable () -> Unit = composableLambdaInstance(
        635390512, false, @Composable {
            // Body slot of the logout dialog, explaining that unsent messages are cancelled while
            // chat history stays on the server.
            Text("未发送成功的消息将被取消，聊天记录仍保存在服务器上。")
        }
    ) as @Composable () -> Unit

    // ── 修改昵称对话框 ──
    // 取消按钮文字
    internal val `lambda$_1948828972`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1948828972, false, @Composable { _: RowScope ->
            Text("取消")
        }
    ) as @Composable RowScope.() -> Unit

    // ── 退出登录对话框 ──
    // 退出登录按钮文字
    internal val `lambda$_1820817992`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1820817992, false, @Composable { _: RowScope ->
            Text("退出登录")
        }
    ) as @Composable RowScope.() -> Unit
}
