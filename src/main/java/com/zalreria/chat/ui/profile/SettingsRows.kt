/*
 * The grouped rows of the profile page: a rounded card holding rows, a divider between rows, and
 * one row with a title, an optional value on the right, an optional summary line and an optional
 * leading icon. A row without onClick is plain text; a disabled row is dimmed and takes no taps.
 */
package com.zalreria.chat.ui.profile

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.dp
import com.zalreria.chat.ui.AppIcon

/** A rounded card that stacks settings rows. */
@Composable
fun SettingsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(content = content)
    }
}

/** Thin line between two rows of a [SettingsCard]. */
@Composable
fun CardDivider() {
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * One settings row. [valueColor] tints the title, the value and the icon (e.g. the error colour
 * for destructive rows that have no value).
 */
@Composable
fun SettingsRow(
    title: String,
    value: String? = null,
    summary: String? = null,
    @DrawableRes icon: Int? = null,
    valueColor: Color = Color.Unspecified,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    ListItem(
        headlineContent = { Text(title, color = valueColor) },
        supportingContent = summary?.let { { Text(it) } },
        leadingContent = icon?.let { { AppIcon(it, tint = valueColor.takeOrElse { LocalContentColor.current }) } },
        trailingContent = value?.let {
            { Text(it, color = valueColor.takeOrElse { MaterialTheme.colorScheme.onSurfaceVariant }) }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .alpha(if (enabled) 1f else 0.38f),
    )
}
