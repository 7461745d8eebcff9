/*
 * Wraps finishRecording as a (Boolean) -> Unit callback, binding the recorder, the view model and
 * the recording, canceling and error states, so callers pass only canceled.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.MutableState

import com.zalreria.chat.media.AudioRecorder

private class RecordingFinishedHandler(
    private val recorder: AudioRecorder,
    private val viewModel: ChatViewModel,
    private val recording: MutableState<Boolean>,
    private val canceling: MutableState<Boolean>,
    private val mediaError: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(canceled: Boolean) {
        // canceled is forwarded unchanged; ChatItemContent calls the same function with false.
        finishRecording(
            recorder = recorder,
            viewModel = viewModel,
            recording = recording,
            canceling = canceling,
            mediaError = mediaError,
            canceled = canceled,
        )
    }
}
