/*
 * The notification settings page, also shown once as a guide after the first login (firstRun).
 * A switch writes BackgroundReceiving's background setting, which re-syncs the receive service.
 * A second row tells whether the system lets the app notify; while it does not, a tap asks for
 * the permission (API 33+) or opens the app's notification settings. The guide ends with "完成"
 * or "暂不设置", both through onBack.
 */
package com.zalreria.chat.ui.settings

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalreria.chat.background.BackgroundReceiving
import com.zalreria.chat.background.SystemSettings
import com.zalreria.chat.ui.BackButton
import com.zalreria.chat.ui.profile.CardDivider
import com.zalreria.chat.ui.profile.SettingsCard
import com.zalreria.chat.ui.profile.SettingsRow
import kotlinx.coroutines.launch

/** 消息通知设置；[firstRun] 为首次登录后的引导。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSettingsScreen(
    background: BackgroundReceiving,
    firstRun: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as true, the setting's default, until the stored value arrives.
    val enabled by background.enabled.collectAsStateWithLifecycle(initialValue = true)
    var allowed by remember { mutableStateOf(SystemSettings.notificationsAllowed(context)) }
    // Read again on every resume, since the user may have changed it in the system settings.
    LifecycleResumeEffect(Unit) {
        allowed = SystemSettings.notificationsAllowed(context)
        onPauseOrDispose { }
    }
    // The receive service depends on the permission, so a grant re-syncs it.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        allowed = SystemSettings.notificationsAllowed(context)
        scope.launch { background.sync() }
    }
    val allowNotifications = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = NotificationSettingsSingletons.messageNotificationsLabel,
                navigationIcon = { if (!firstRun) BackButton(onBack) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsCard {
                ListItem(
                    headlineContent = { Text("后台接收消息") },
                    supportingContent = { Text("退到后台后继续接收消息，并以通知提醒") },
                    trailingContent = { Switch(checked = enabled, onCheckedChange = null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    modifier = Modifier.toggleable(value = enabled, role = Role.Switch) { value ->
                        scope.launch { background.setEnabled(value) }
                    },
                )
                CardDivider()
                SettingsRow(
                    "系统通知",
                    if (allowed) "已允许" else "未允许",
                    onClick = if (allowed) null else allowNotifications,
                )
            }
            if (firstRun) {
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = NotificationSettingsSingletons.doneLabel)
                TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = NotificationSettingsSingletons.notSetYetLabel)
            }
        }
    }
}
