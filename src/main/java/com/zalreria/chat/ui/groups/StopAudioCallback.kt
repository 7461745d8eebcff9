/*
 * Wraps the audio player's stop call as a no-argument function.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.media.AudioPlayer

internal class StopAudioCallback(private val player: AudioPlayer) : () -> Unit {
    override fun invoke() = player.stop()
}
