/*
 * Copies a message's text to the clipboard as plain text. Below Android 13 it also shows a
 * snackbar.
 */
package com.zalreria.chat.ui.groups

import android.content.ClipData
import android.os.Build

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import com.zalreria.chat.ui.chat.ChatItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyMessageAction(
    private val scope: CoroutineScope,
    private val clipboard: Clipboard,
    private val item: ChatItem,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Both setClipEntry and showSnackbar are suspend functions, so the work runs in the given
        // scope rather than directly in invoke.
        scope.launch {
            // A null text becomes an empty string, so a clip entry is set even for messages
            // without text.
            clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("消息", item.text.orEmpty())))
            // Android 13+ shows its own clipboard confirmation.
            if (Build.VERSION.SDK_INT < 33) snackbar.showSnackbar("已复制")
        }
    }
}
