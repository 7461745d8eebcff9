/*
 * Plays one voice message at a time with MediaPlayer. The clip comes from the voice cache (the
 * local recording when it is still there, else the downloaded copy), and state names the message
 * that is loading or playing, so each bubble can show its own play, stop or loading glyph.
 */
package com.zalreria.chat.media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * What the player is doing. [key] is the client id of the message being loaded or played, null
 * while idle; [error] is the text of the last failure.
 */
data class PlaybackState(
    val key: String? = null,
    val playing: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)

/** 语音消息播放器：同一时刻只播放一条。 */
class AudioPlayer(
    private val context: Context,
    private val media: VoiceMediaCache,
) {
    private val scope = MainScope()
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var player: MediaPlayer? = null
    private var job: Job? = null

    /**
     * Stops the message [key] when it is the one loading or playing; otherwise stops whatever plays
     * and starts [key], fetching its file first.
     */
    fun toggle(key: String, mediaId: Long?, localPath: String?) {
        val current = _state.value
        val same = current.key == key && (current.playing || current.loading)
        stop()
        if (same) return
        _state.value = PlaybackState(key, loading = true)
        job = scope.launch {
            try {
                val file = media.file(mediaId, localPath)
                val next = MediaPlayer()
                player = next
                next.setDataSource(context, Uri.fromFile(file))
                next.setOnPreparedListener {
                    it.start()
                    _state.value = PlaybackState(key, playing = true)
                }
                next.setOnCompletionListener { stop() }
                next.setOnErrorListener { _, _, _ ->
                    fail()
                    true
                }
                next.prepareAsync()
            } catch (e: Exception) {
                // A stop() or close() meanwhile cancelled this job: nothing to report. The cache
                // also throws CancellationException when it was reset, which is a failure here.
                ensureActive()
                fail()
            }
        }
    }

    /** Stops playback or loading; the state goes back to idle. */
    fun stop() {
        job?.cancel()
        job = null
        release()
        _state.value = PlaybackState()
    }

    /** Stops and frees the player; it is not used again. */
    fun close() {
        stop()
        scope.cancel()
    }

    private fun fail() {
        release()
        _state.value = PlaybackState(error = "语音播放失败")
    }

    private fun release() {
        player?.release()
        player = null
    }
}
