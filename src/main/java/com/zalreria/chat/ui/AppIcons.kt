/*
 * Compose helpers that draw a drawable resource as a Material icon, and a top-bar back button
 * built on that icon inside an IconButton that calls the given callback.
 */
package com.zalreria.chat.ui

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.zalreria.chat.R

/** Renders a drawable resource as an icon. */
@Composable
fun AppIcon(
    @DrawableRes resId: Int,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
) {
    // Because the tint defaults to LocalContentColor, an icon placed inside an IconButton or app
    // bar takes the color that container provides, unless a tint is passed.
    Icon(
        painter = painterResource(resId),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/** Back arrow in screen top bars. */
@Composable
fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The description becomes the accessibility label; without it, screen readers would treat
        // the icon as decorative.
        AppIcon(R.drawable.ic_arrow_left, contentDescription = "返回")
    }
}
