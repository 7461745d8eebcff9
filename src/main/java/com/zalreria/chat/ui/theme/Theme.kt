/*
 * The app's Material3 theme: the default light or dark colour scheme, following the system
 * setting, plus the one colour the schemes lack, the online-presence green.
 */
package com.zalreria.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Wraps [content] in MaterialTheme with the light or dark scheme the system asks for. */
@Composable
fun ChatTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

/** Fill of the presence dot; a lighter green on dark backgrounds. */
val ColorScheme.online: Color
    get() = if (background.luminance() < 0.5f) Color(0xFF81C784) else Color(0xFF2E7D32)
