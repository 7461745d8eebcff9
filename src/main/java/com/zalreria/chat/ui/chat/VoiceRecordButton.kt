/*
 * Renders a press-and-hold voice recording control: pressing starts recording, dragging well
 * outside the button arms cancel, and lifting finishes with a send flag. The caller owns all
 * recording state and feeds recording, canceling, elapsedMs and levels back in. Touch and
 * accessibility events report out through onStart, onCancelChange and onFinish. The background
 * color, waveform, elapsed time and hint text all follow those inputs.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalreria.chat.ui.formatDuration

@Composable
fun VoiceRecordButton(
    recording: Boolean,
    canceling: Boolean,
    elapsedMs: Long,
    levels: List<Float>,
    onStart: () -> Unit,
    onFinish: (Boolean) -> Unit,
    onCancelChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // pointerInput is keyed on Unit and never restarts, so the gesture loop reads the callbacks
    // and recording through these updated states to see current values, not the ones captured at
    // first composition.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnFinish by rememberUpdatedState(onFinish)
    val currentOnCancelChange by rememberUpdatedState(onCancelChange)
    val currentRecording by rememberUpdatedState(recording)
    // Cancel-armed takes priority over plain recording, so the error color wins when both flags
    // are set; color changes animate rather than snap.
    val containerColor by animateColorAsState(
        targetValue = when {
            recording && canceling -> MaterialTheme.colorScheme.errorContainer
            recording -> MaterialTheme.colorScheme.primaryContainer
            else -> MaterialTheme.colorScheme.surfaceContainerHigh
        },
        label = "recording-color",
    )
    Surface(
        modifier = modifier
            .semantics {
                contentDescription = "按住说话，松开发送，上滑取消，最长 60 秒"
                // Gives accessibility users a tap alternative to holding: it toggles on
                // currentRecording and always sends when finishing, since no drag can express
                // cancel here.
                onClick(label = if (recording) "结束录音并发送" else "开始录音") {
                    if (currentRecording) currentOnFinish(true) else currentOnStart()
                    true
                }
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Consuming the down keeps parent gesture handlers from also reacting, and
                    // start fires on first touch, before any movement.
                    val down = awaitFirstDown()
                    down.consume()
                    currentOnStart()
                    // Moving the pointer this far outside the button bounds arms cancel
                    val cancelThresholdPx = 48.dp.toPx()
                    // Stays false unless the pointer lifts outside the cancel zone, so every other
                    // way out finishes without sending.
                    var shouldSend = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is missing from the event, the loop ends and
                            // finally reports finish with no send.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            val offsetX = change.position.x
                            val offsetY = change.position.y
                            // Positions are relative to the button, so the zone starts the
                            // threshold past each edge; at density 1 on a 56 px-high button, y of
                            // -60 or 110 arms cancel while y of 100 does not.
                            val cancel = offsetY < -cancelThresholdPx ||
                                offsetY > size.height + cancelThresholdPx ||
                                offsetX < -cancelThresholdPx ||
                                offsetX > size.width + cancelThresholdPx
                            // Reported on every move, so sliding back within the zone disarms
                            // cancel and recording continues.
                            currentOnCancelChange(cancel)
                            change.consume()
                            if (!change.pressed) {
                                shouldSend = !cancel
                                break
                            }
                        }
                    } finally {
                        // Also runs when the gesture coroutine is cancelled, so each start from
                        // touch gets exactly one finish and the cancel flag is reset afterward.
                        currentOnFinish(shouldSend)
                        currentOnCancelChange(false)
                    }
                }
            },
        shape = MaterialTheme.shapes.large,
        color = containerColor,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only used in the recording branch; the idle label keeps the Surface's default
            // content color.
            val contentColor = if (canceling) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onPrimaryContainer
            }
            if (recording) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WaveformBars(levels = levels, color = contentColor)
                    // Elapsed time is truncated to whole seconds before formatting, e.g. 12,345 ms
                    // becomes 12,000 ms, so the label changes once per second.
                    Text(
                        text = formatDuration((elapsedMs / 1000) * 1000),
                        style = MaterialTheme.typography.labelLarge,
                        color = contentColor,
                    )
                }
                // The hint swaps with the canceling flag, telling the user whether release will
                // cancel or send.
                Text(
                    text = if (canceling) "松开取消 · 移回按钮继续录音" else "松开发送 · 上滑取消",
                    style = MaterialTheme.typography.labelSmall,
                    color = contentColor,
                )
            } else {
                Text(
                    text = "按住说话",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
