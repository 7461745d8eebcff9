/*
 * Holds bubble and quote colors for own and peer messages, plus a peer shadow flag.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.ui.graphics.Color

private data class BubbleColors(
    val mine: Color,
    val peer: Color,
    val mineQuote: Color,
    val peerQuote: Color,
    val peerShadow: Boolean
)
