/*
 * Stops the audio player when the lifecycle pauses or the resume-pause effect leaves composition,
 * so playback never continues in the background.
 */
package com.zalreria.chat.ui.groups

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import com.zalreria.chat.media.AudioPlayer

internal class StopPlayerOnPause(
    private val scope: LifecycleResumePauseEffectScope,
    private val player: AudioPlayer,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() = scope.run { player.stop()
    }
}
