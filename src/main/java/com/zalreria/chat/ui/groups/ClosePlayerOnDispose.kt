/*
 * Closes the audio player when its disposable effect leaves composition or restarts on changed
 * keys.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.runtime.DisposableEffectResult

import com.zalreria.chat.media.AudioPlayer

internal class ClosePlayerOnDispose(private val player: AudioPlayer) : DisposableEffectResult {
    override fun dispose() = player.close()
}
