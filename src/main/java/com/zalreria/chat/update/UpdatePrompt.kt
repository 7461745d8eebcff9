/*
 * Turns the update state from AppUpdates into Compose UI: a long toast for any pending notice and
 * an alert dialog for any pending prompt. The state is collected with lifecycle awareness. After a
 * notice is shown, noticeShown is called. The dialog's actions call postpone or opened on a
 * coroutine scope tied to this composition. When required(prompt) is true, back press, outside
 * taps and the later button are all disabled, so opening the download page is the only action
 * left.
 */
package com.zalreria.chat.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun UpdatePrompt(updates: AppUpdates) {
    val state = updates.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on the notice value, so the toast shows once each time the notice changes, not on
    // every recomposition.
    LaunchedEffect(state.value.notice) {
        state.value.notice?.let { notice ->
            Toast.makeText(context, notice, Toast.LENGTH_LONG).show()
            updates.noticeShown()
        }
    }

    state.value.prompt?.let { prompt ->
        val required = updates.required(prompt)
        AlertDialog(
            onDismissRequest = { if (!required) scope.launch { updates.postpone(prompt) } },
            title = { Text(if (required) "需要更新" else "发现新版本 ${prompt.versionName}") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (required) {
                        Text("当前版本已停止使用，请更新至 ${prompt.versionName}。")
                    }
                    Text(prompt.notes)
                    // Decimal megabytes to one place, with Locale.ROOT keeping the dot separator;
                    // for example, 12_345_678 bytes becomes 12.3.
                    Text("约 %.1f MB".format(Locale.ROOT, prompt.sizeBytes / 1_000_000.0))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(prompt.apkUrl)))
                            // Runs only if startActivity did not throw, so opened is reported only
                            // when a handler for the URL was found.
                            scope.launch { updates.opened(prompt) }
                        } catch (_: ActivityNotFoundException) {
                            // With no app able to view the URL, the message goes through the
                            // notice path and reaches the toast effect above.
                            updates.showNotice("未找到浏览器，请前往 app.example 下载")
                        }
                    },
                ) { Text("打开下载页面") }
            },
            dismissButton = if (required) null else ({
                TextButton(onClick = { scope.launch { updates.postpone(prompt) } }) { Text("稍后") }
            }),
            properties = DialogProperties(
                dismissOnBackPress = !required,
                dismissOnClickOutside = !required,
            ),
        )
    }
}
