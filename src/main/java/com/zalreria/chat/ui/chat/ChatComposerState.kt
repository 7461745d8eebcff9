/*
 * Keeps the chat composer's UI state: voice and panel toggles backed by MutableStates from the
 * caller, plus recording flags tied to an AudioRecorder.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import com.zalreria.chat.media.AudioRecorder

class ChatComposerState(
    internal val recorder: AudioRecorder,
    voiceMode: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>
) {
    val inputFocus = FocusRequester()
    /**
     * Reads and writes go to the MutableState passed in, so anyone else holding it sees the same
     * value.
     */
    var voiceMode by voiceMode
    var panelOpen by panelOpen
    var recording by mutableStateOf(false)
        /**
         * Only code in the same module can set this; other callers stop recording through
         * cancelRecording.
         */
        internal set
    var canceling by mutableStateOf(false)
        internal set

    fun close() {
        panelOpen = false
        cancelRecording()
    }

    fun cancelRecording() {
        // Does nothing when not recording, so the recorder is cancelled only during an active
        // recording.
        if (!recording) return
        recording = false
        canceling = false
        recorder.cancel()
    }
}
