/*
 * Builds pieces of a chat message bubble in Compose. An optional quote header scrolls to the
 * quoted message. Media content can show that quote above the image. A custom layout places text
 * next to its meta element. The MutableState<MessageActions?> helpers read the pending actions or
 * clear them before running a chosen one.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import kotlin.math.ceil
import kotlin.math.max

private fun MutableState<MessageActions?>.read(): MessageActions? = value
/**
 * Draws nothing when the item has no quote. Otherwise it keys the scroll callback on onQuoteScroll
 * and the quote, so Quote gets the same lambda until either changes.
 */
@Composable
private fun messageQuote(
    item: ChatItem,
    dir: String,
    gen: Color,
    onQuoteScroll: (Long) -> Unit,
    onClick: () -> Unit
) {
    item.quote?.let { q ->
        val scroll = remember(onQuoteScroll, q) { { onQuoteScroll(q.clientId) } }
        Quote(q, dir, gen, scroll, onClick)
    }
}
/**
 * Only when the item has a quote, adds 4.dp padding and a quote box above the image, and passes
 * that same fact to ImageContent.
 */
@Composable
private fun messageContent(
    item: ChatItem,
    imageLoader: ImageLoader,
    download: (Long) -> String,
    onAction: (Any) -> Unit, onClick: () -> Unit, onLongClick: () -> Unit,
    quoteContent: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.padding(if (item.quote != null) 4.dp else 0.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Quote header inside the media bubble.
        if (item.quote != null) Box(
            modifier = Modifier.padding(start = 2.dp, top = 2.dp, end = 2.dp),
            contentAlignment = Alignment.TopStart
        ) { quoteContent() }
        ImageContent(item, imageLoader, download, item.quote != null, onAction,
            onClick, onLongClick)
    }
}
/**
 * Clears the pending actions before running act, so act sees the state already null.
 */
private fun MutableState<MessageActions?>.chooseAction(act: () -> Unit){
    value = null; act()
}

// Places the meta beside the last text line when it fits, otherwise below the text.
@Composable
private fun TextWithMeta(text: String, meta: @Composable () -> Unit) {
    // A plain array holding one result across recompositions. onTextLayout writes it when the text
    // is measured, and the measure policy reads it.
    val textLayout = remember { arrayOfNulls<TextLayoutResult>(1) }
    Layout(
        content = { Text(text, style = MaterialTheme.typography.bodyLarge, onTextLayout = { textLayout[0] = it }); meta() },
        measurePolicy = remember(textLayout) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                    // The text may shrink below minWidth, and the meta is measured unconstrained.
                    // Measuring the text fills textLayout[0] before the next line reads it.
                    val timelinePadding = 8.dp.roundToPx(); val text = measurables.first().measure(constraints.copy(minWidth = 0)); val timeline = measurables[1].measure(Constraints())
                    // Uses the last line's visual width, rounded up. It falls back to the full
                    // text width when there is no layout or no lines.
                    val lastLineWidth = textLayout[0]?.takeIf { it.lineCount != 0 }?.let { with(it) { ceil(getLineRight(lineCount - 1) - getLineLeft(lineCount - 1)).toInt() } } ?: text.width
                    val fitMeta = lastLineWidth + timelinePadding + timeline.width <= constraints.maxWidth
                    val width = (if (fitMeta) max(text.width, lastLineWidth + timelinePadding + timeline.width) else max(text.width, timeline.width)).coerceIn(constraints.minWidth, constraints.maxWidth)
                    // Side by side takes the taller of the two. Otherwise the meta is stacked
                    // under the text.
                    val height = if (fitMeta) max(text.height, timeline.height) else text.height + timeline.height
                    // The meta always sits in the bottom-right corner.
                    return layout(width, height) { text.place(0, 0); timeline.place(width - timeline.width, height - timeline.height) }
                }
            }
        }
    )
}
