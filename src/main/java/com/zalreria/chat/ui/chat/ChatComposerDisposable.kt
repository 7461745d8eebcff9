/*
 * Cleanup for a composer effect: on disposal it detaches the lifecycle observer and abandons any
 * voice recording in progress.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.zalreria.chat.media.AudioRecorder

private class ChatComposerDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: ChatComposerState,
    private val recorder: AudioRecorder
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // The flags are reset directly instead of through cancelRecording, so the recorder is
        // cancelled even when recording is already false.
        state.recording = false
        state.canceling = false
        recorder.cancel()
    }
}
