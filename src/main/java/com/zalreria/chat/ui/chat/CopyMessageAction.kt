/*
 * Copies a message's text to the clipboard in a coroutine and, on older Android versions, confirms
 * the copy with a snackbar.
 */
package com.zalreria.chat.ui.chat

import android.content.ClipData
import android.os.Build
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyMessageAction(
    private val scope: CoroutineScope,
    private val clipboard: Clipboard,
    private val item: ChatItem,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A null text is copied as an empty string.
            clipboard.setClipEntry(
                ClipEntry(ClipData.newPlainText("消息", item.text.orEmpty())),
            )
            // 仅在 Android 13 以下显示 Snackbar 提示
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Shown only after the clip is set, and suspends until the snackbar is dismissed.
                snackbar.showSnackbar("已复制")
            }
        }
    }
}
