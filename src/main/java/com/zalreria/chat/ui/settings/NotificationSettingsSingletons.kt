package com.zalreria.chat.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable lambdas used by the notification settings screen, held as single instances. */
internal object NotificationSettingsSingletons {

    /** Title of the notification settings screen. */
    val messageNotificationsLabel: @Composable () -> Unit = {
        Text("消息通知")
    }

    /** Label of the button that skips the setup. */
    val notSetYetLabel: @Composable RowScope.() -> Unit = {
        Text("暂不设置")
    }

    /** Label of the button that finishes the setup. */
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text("完成", style = MaterialTheme.typography.titleMedium)
    }
}
