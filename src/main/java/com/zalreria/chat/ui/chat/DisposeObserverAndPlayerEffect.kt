/*
 * Serves as the cleanup result of a Compose disposable effect: when disposed, it first unregisters
 * the lifecycle observer from its owner, then closes the audio player.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.zalreria.chat.media.AudioPlayer

class DisposeObserverAndPlayerEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: AudioPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Stop playback and release the player on leave.
        player.close()
    }
}
