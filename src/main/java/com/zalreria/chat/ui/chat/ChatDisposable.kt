/*
 * Cleans up a chat screen's effect: when Compose disposes it, the lifecycle observer is detached
 * and the recorder and player are released.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.zalreria.chat.media.AudioPlayer
import com.zalreria.chat.media.AudioRecorder

private class ChatDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recorder: AudioRecorder,
    private val player: AudioPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no later lifecycle event reaches it.
        owner.lifecycle.removeObserver(observer)
        recorder.cancel()
        player.close()
    }
}
