/*
 * Derives chat bubble colours from the theme's surface brightness, and builds a bubble's corner
 * shape from which side sent it and its place in a message group. The colours read theme state,
 * while the shape depends only on its two arguments.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

// Picks bubble colours for a dark or a light surface.
@Composable
private fun bubbleColors(): BubbleColors {
    val cs = MaterialTheme.colorScheme
    // A luminance under 0.5 counts as a dark surface, so a near-black surface takes this branch.
    return if (cs.surface.luminance() < 0.5f) {
        BubbleColors(
            cs.primaryContainer,
            cs.surfaceContainerHigh,
            Color.Black.copy(alpha = 0.20f),
            cs.surfaceContainerHighest,
            false
        )
    } else {
        BubbleColors(
            cs.primaryContainer,
            cs.surfaceContainerLowest,
            Color.White.copy(alpha = 0.55f),
            cs.surfaceContainerHigh,
            true
        )
    }
}

// Corner rounding by group position: the corners joining neighbouring
// bubbles of the group are tight; the rest are large.
fun bubbleShape(mine: Boolean, position: GroupPosition): RoundedCornerShape {
    val large = 18.dp
    val tight = 6.dp
    val topStart = large
    // For mine, FIRST is tight only at bottom-end, MIDDLE is tight at top-end and bottom-end, and
    // LAST is tight only at top-end. Any other position keeps all four corners at 18.dp.
    val topEnd = if (position == GroupPosition.MIDDLE || position == GroupPosition.LAST) tight else large
    val bottomEnd = if (position == GroupPosition.FIRST || position == GroupPosition.MIDDLE) tight else large
    val bottomStart = large
    // "mine" has its tight corners on the end side;
    // "other" mirrors them onto the start side.
    return if (mine) RoundedCornerShape(
        topStart = topStart, topEnd = topEnd,
        bottomStart = bottomStart, bottomEnd = bottomEnd
    ) else RoundedCornerShape(
        topStart = topEnd, topEnd = topStart,
        bottomStart = bottomEnd, bottomEnd = bottomStart
    )
}
