/*
 * Wraps the audio player's stop call as a parameterless function object for UI handlers.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.media.AudioPlayer

/** Callback bound to the audio player's stop(). */
internal class StopPlayerAction(
    private val player: AudioPlayer,
) : () -> Unit {
    override fun invoke() {
        player.stop()
    }
}
