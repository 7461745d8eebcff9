/*
 * Draws 26 rounded vertical bars whose heights follow the given levels, each bar centred on the
 * canvas midline, and holds no state of its own.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

@Composable
fun WaveformBars(levels: List<Float>?, color: Color) {
    Canvas(
        modifier = Modifier
            .width(128.dp)
            .height(24.dp)
            .clearAndSetSemantics {},
    ) {
        // Bars are 3dp wide at a 5dp pitch, so the last one starts at 125dp and ends exactly at
        // the 128dp width.
        repeat(26) { index ->
            val level = levels?.getOrNull(index) ?: 0.12f
            val barHeight = size.height * level
            val x = 5.dp.toPx() * index
            // Centres each bar vertically: a level of 0.5 on 24dp gives a 12dp bar starting at y =
            // 6dp.
            val y = (size.height - barHeight) / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(3.dp.toPx(), barHeight),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        }
    }
}
