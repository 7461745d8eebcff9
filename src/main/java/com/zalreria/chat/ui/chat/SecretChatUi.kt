/*
 * Compose pieces for a secret chat: an effect that keeps the host window marked secure while any
 * secret screen is on it, an intro card, and the timer, deletion and safety-code dialogs. Every
 * SecureChatWindow instance shares one per-window map, so several screens on the same window can
 * come and go in any order, and only the last one to leave restores the flag. SecretChatDialogs is
 * driven by the caller's dialog string and by viewModel.safetyCode, and its buttons call back into
 * the view model.
 */
package com.zalreria.chat.ui.chat

import android.app.Activity
import android.content.ContextWrapper
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalreria.chat.crypto.SECRET_TTLS
import com.zalreria.chat.crypto.secretTtlLabel
import java.util.WeakHashMap

/**
 * Weak keys let a window be collected once its activity is gone. The value is the number of active
 * users and whether FLAG_SECURE was already set before the first one arrived.
 */
private val secureWindows = WeakHashMap<Window, Pair<Int, Boolean>>()

/** While the secret chat is composed, mark the host window secure so screenshots and the
 *  recent-apps preview show black. Users of a window are counted; the flag is cleared when the
 *  last one leaves, unless the window was already secure before. */
@Composable
internal fun SecureChatWindow() {
    val context = LocalContext.current
    // Walks the ContextWrapper chain down to the Activity. If no Activity is found, the cast
    // throws.
    val activity = remember(context) {
        var base = context
        while (base is ContextWrapper && base !is Activity) {
            base = base.baseContext
        }
        base as Activity
    }
    DisposableEffect(activity) {
        val window = activity.window
        val existing = secureWindows[window]
        // Only the first user reads the real flag. Later users inherit its recorded value, because
        // by then the flag was added by this code, not set beforehand. Example: for a non-secure
        // window, the first user stores (1,false) and the second stores (2,false). Disposing one
        // leaves (1,false); disposing the other reaches 0, removes the entry and clears the flag.
        val wasSecure = existing?.second ?: (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        secureWindows[window] = ((existing?.first ?: 0) + 1) to wasSecure
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            val entry = secureWindows[window]
            // A missing entry counts as 1, so disposal still reaches zero and runs the cleanup
            // branch.
            val count = (entry?.first ?: 1) - 1
            if (count == 0) {
                secureWindows.remove(window)
                // A flag that was set before the first user arrived is left untouched.
                if (!wasSecure) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                secureWindows[window] = count to wasSecure
            }
        }
    }
}

/**
 * Card shown at the top of a secret chat listing its properties. When changed is true, it adds an
 * error-coloured line saying the peer's safety code has changed.
 */
@Composable
internal fun SecretChatIntro(changed: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("加密聊天", style = MaterialTheme.typography.titleSmall)
            Text(
                "消息经端到端加密，服务器无法查看。\n消息仅保存在此手机上。\n可设置消息自动销毁。\n无法截屏。",
                style = MaterialTheme.typography.bodyMedium,
            )
            if (changed) {
                Text(
                    "对方的安全码已变更",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * dialog selects the timer ("timer") or delete ("end") dialog; null or any other value shows
 * neither. The safety-code dialog depends only on viewModel.safetyCode, so it can appear alongside
 * either one.
 */
@Composable
internal fun SecretChatDialogs(
    viewModel: ChatViewModel,
    dialog: String?,
    ended: Boolean,
    onDismiss: () -> Unit,
) {
    val info by viewModel.secretInfo.collectAsStateWithLifecycle()
    // Dialogs open their own windows, so they block screenshots as well.
    val dialogProperties = DialogProperties(
        securePolicy = SecureFlagPolicy.SecureOn,
    )

    if (dialog == "timer") {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onDismiss) { Text("取消") } },
            title = { Text("消息自动销毁时间") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("新消息将在对方查看后开始计时，已有消息的设置保持不变。")
                    for (timer in SECRET_TTLS) {
                        // The Int value is both what is sent to changeTimer and a remember key, so
                        // each row keeps a stable click lambda.
                        val ttlValue = timer.toInt()
                        // Closes the dialog before asking the view model to apply the new timer.
                        val setTimer = remember(onDismiss, viewModel, ttlValue) {
                            { onDismiss(); viewModel.changeTimer(ttlValue) }
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClick = setTimer)
                                .padding(vertical = 6.dp),
                        ) {
                            // onClick is null so the whole row handles the tap. The button is
                            // checked only when the current ttlSeconds matches; with no info yet,
                            // none is checked.
                            RadioButton(info?.ttlSeconds == ttlValue, onClick = null)
                            Text(secretTtlLabel(ttlValue), Modifier.padding(start = 12.dp, top = 12.dp))
                        }
                    }
                }
            },
            properties = dialogProperties,
        )
    }

    if (dialog == "end") {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                val endSession = remember(onDismiss, viewModel) { { onDismiss(); viewModel.endSecret() } }
                TextButton(onClick = endSession) { Text("删除") }
            },
            dismissButton = { TextButton(onDismiss) { Text("取消") } },
            title = { Text("删除加密聊天") },
            text = {
                Text(
                    if (ended) "将从聊天列表中删除该聊天。"
                    else "将删除该聊天的全部消息，对方的聊天记录也将一并删除，双方都将无法继续在该聊天中发送消息。",
                )
            },
            properties = dialogProperties,
        )
    }

    viewModel.safetyCode?.let { code ->
        // Compare in person or over an already authenticated channel.
        val dismiss = remember(viewModel) { viewModel::closeSafetyCode }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(remember(viewModel) { viewModel::closeSafetyCode }) { Text("完成") } },
            title = { Text("安全码") },
            properties = dialogProperties,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("请与对方当面或通过可信渠道逐组比对，双方的安全码应完全一致。")
                    Text(
                        code.chunked(5).chunked(4).joinToString("\n") { row -> row.joinToString(" ") },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text("对方更换设备或密钥后，安全码将变更。", style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }
}
