/*
 * Records one voice message at a time with MediaRecorder as AAC in an MPEG-4 (.m4a) file in the
 * cache. The recording stops by itself at the 60 s limit and reports that through onLimitReached;
 * finish hands the file over for sending, cancel throws it away.
 */
package com.zalreria.chat.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.repository.PreparedMedia
import java.io.File
import java.util.UUID

/** Longest voice message, as the secret-chat content check allows. */
private const val MAX_DURATION_MS = 60_000

/** Shorter recordings are not sent. */
private const val MIN_DURATION_MS = 1_000L

/** 语音录制器：一次录一条。 */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var startedAt = 0L
    private var limitReached = false

    /** Time since the recording started; 0 while not recording. */
    val elapsedMs: Long
        get() = if (recorder == null) 0L else SystemClock.elapsedRealtime() - startedAt

    /** Current input level for the waveform, from the peak amplitude since the last read. */
    val level: Float
        get() = recorder?.let { runCatching { recordingLevel(it.maxAmplitude) }.getOrNull() } ?: MIN_WAVE_LEVEL

    /** Starts recording; throws when the microphone cannot be opened. */
    fun start(onLimitReached: () -> Unit, onFailure: () -> Unit) {
        cancel()
        val file = File(context.cacheDir, "media/record-${UUID.randomUUID()}.m4a")
        file.parentFile?.mkdirs()
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else @Suppress("DEPRECATION") MediaRecorder()
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioSamplingRate(44_100)
            next.setAudioEncodingBitRate(64_000)
            next.setMaxDuration(MAX_DURATION_MS)
            next.setOutputFile(file.path)
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    limitReached = true
                    onLimitReached()
                }
            }
            next.setOnErrorListener { _, _, _ -> onFailure() }
            next.prepare()
            next.start()
        } catch (e: Exception) {
            next.release()
            file.delete()
            throw e
        }
        recorder = next
        output = file
        startedAt = SystemClock.elapsedRealtime()
        limitReached = false
    }

    /** Ends the recording and returns it for sending; throws when it failed or is too short. */
    fun finish(): PreparedMedia {
        val current = checkNotNull(recorder) { "没有进行中的录音" }
        val file = checkNotNull(output)
        val duration = elapsedMs.coerceAtMost(MAX_DURATION_MS.toLong())
        recorder = null
        output = null
        try {
            current.stop()
        } catch (e: RuntimeException) {
            // At the limit the recorder may have stopped by itself already; the file is complete.
            if (!limitReached) {
                file.delete()
                throw e
            }
        } finally {
            current.release()
        }
        if (duration < MIN_DURATION_MS) {
            file.delete()
            error("录音时间过短")
        }
        return PreparedMedia(file, MessageKind.VOICE, duration)
    }

    /** Discards the recording, if any. */
    fun cancel() {
        val current = recorder ?: return
        recorder = null
        // stop() throws when nothing has been recorded yet; the file is discarded either way.
        runCatching { current.stop() }
        current.release()
        output?.delete()
        output = null
    }
}
