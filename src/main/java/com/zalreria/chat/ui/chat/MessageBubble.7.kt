/*
 * Renders the body of a voice message inside a chat bubble. The waveform levels are held in
 * remembered state keyed on the media id and local path. A launched effect fills them lazily, only
 * while the bubble is visible, and both the bar color choice and WaveformBars read them. The
 * caller's playing and loading flags drive the crossfading play glyph, the bar color, and whether
 * the duration or a loading text is shown.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zalreria.chat.media.VoiceMediaCache
import com.zalreria.chat.ui.formatDuration
import java.util.concurrent.CancellationException

// The voice message body: it draws the play state circle, the waveform bars,
// the duration text and the message meta, and it loads the waveform levels
// in a launched effect once the bubble is visible.
@Composable
private fun VoiceContent(
    item: ChatItem,
    playing: Boolean,
    loading: Boolean,
    media: VoiceMediaCache,
    visible: Boolean,
) {
    // The state resets to null whenever the media id or local path changes, so a reused bubble
    // never shows another message's levels.
    val waveform = remember(item.mediaId, item.localMediaPath) { mutableStateOf<List<Float>?>(null) }
    LaunchedEffect(item.mediaId, item.localMediaPath, visible) {
        // Visibility is an effect key, so scrolling away and back relaunches the effect; the null
        // check then skips the fetch once levels are already loaded.
        if (!visible || waveform.value != null) return@LaunchedEffect
        try {
            waveform.value = media.waveform(item.mediaId, item.localMediaPath)
        } catch (error: CancellationException) {
            // Rethrowing lets coroutine cancellation finish when the bubble leaves composition;
            // the general catch below would otherwise swallow it.
            throw error
        } catch (error: Exception) {
            // The waveform is optional; on failure it stays unset and the duration is still shown.
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            // Pairing both flags makes the crossfade animate when either one changes; loading
            // takes precedence over playing.
            Crossfade(
                targetState = loading to playing,
                label = "voice-playback",
            ) { (downloading, active) ->
                Text(
                    text = when {
                        downloading -> "…"
                        active -> "Ⅱ"
                        else -> "▶"
                    },
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // The bars are outline-variant until levels arrive, outline while idle, and primary while
        // playing or loading.
        val barColor = when {
            waveform.value == null -> MaterialTheme.colorScheme.outlineVariant
            !playing && !loading -> MaterialTheme.colorScheme.outline
            else -> MaterialTheme.colorScheme.primary
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            WaveformBars(levels = waveform.value, color = barColor)
            Row(Modifier.width(128.dp), verticalAlignment = Alignment.CenterVertically) {
                // A missing duration is formatted as zero.
                val duration = if (loading) "下载中…" else formatDuration(item.durationMs ?: 0L)
                Text(
                    text = duration,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The weighted spacer pushes the meta to the far end of the fixed 128 dp row.
                Spacer(Modifier.weight(1f))
                MessageMeta(item, false)
            }
        }
    }
}
