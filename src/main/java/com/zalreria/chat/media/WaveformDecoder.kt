/*
 * Decodes the first audio track of a file to PCM, feeds each output buffer to a WaveformRms
 * accumulator and returns its bar levels. A single loop both refills the decoder's input buffers
 * from the extractor and drains its output buffers, until an output buffer carries the
 * end-of-stream flag. Output format changes replace the format used to read encoding, sample rate
 * and channel count. Work runs on the IO dispatcher and is cancelled after 15 seconds.
 */
package com.zalreria.chat.media

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** 将语音文件的第一条音轨解码为 PCM，并计算 WAVE_BARS 个归一化波形电平。 */
suspend fun decodeWaveform(file: File): List<Float> = withContext(Dispatchers.IO) {
    // The timeout is only noticed at the ensureActive check, which each pass reaches after at most
    // two 10 ms dequeue waits.
    withTimeout(15_000) {
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    try {
        extractor.setDataSource(file.path)
        val audio = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: error("语音没有音轨")
        var format = extractor.getTrackFormat(audio)
        val duration = format.getLong(MediaFormat.KEY_DURATION)
        // Duration is in microseconds, so clips up to 61 seconds pass; WaveformRms divides by it,
        // so it must be positive.
        require(duration in 1..61_000_000) { "语音时长无效" }
        val accumulator = WaveformRms(duration)
        extractor.selectTrack(audio)
        decoder = MediaCodec.createDecoderByType(checkNotNull(format.getString(MediaFormat.KEY_MIME)))
        decoder.configure(format, null, null, 0); decoder.start()
        val info = MediaCodec.BufferInfo()
        var inputDone = false; var outputDone = false
        while (!outputDone) {
            coroutineContext.ensureActive()
            if (!inputDone) {
                val index = decoder.dequeueInputBuffer(10_000)
                if (index >= 0) {
                    val buffer = checkNotNull(decoder.getInputBuffer(index))
                    val size = extractor.readSampleData(buffer, 0)
                    // A negative size means no more samples, so an empty buffer flagged
                    // end-of-stream tells the decoder to flush what it holds.
                    if (size < 0) { decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                    else { decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0); extractor.advance() }
                }
            }
            // Other negative codes, such as try-again-later, are skipped; only a non-negative
            // index is a buffer that must be released.
            when (val index = decoder.dequeueOutputBuffer(info, 10_000)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> format = decoder.outputFormat
                in Int.MIN_VALUE..-1 -> Unit
                else -> try {
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        // Native order matters because add reads the PCM with getShort or
                        // getFloat.
                        val pcm = checkNotNull(decoder.getOutputBuffer(index)).order(ByteOrder.nativeOrder())
                        pcm.position(info.offset); pcm.limit(info.offset + info.size)
                        // Without an encoding key, 16-bit PCM is assumed, so add reads 2 bytes per
                        // channel sample.
                        val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else {
                            AudioFormat.ENCODING_PCM_16BIT
                        }
                        require(encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT)
                        accumulator.add(
                            pcm,
                            info.presentationTimeUs,
                            format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                            encoding == AudioFormat.ENCODING_PCM_FLOAT,
                        )
                    }
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                } finally { decoder.releaseOutputBuffer(index, false) }
            }
        }
        accumulator.levels()
    } finally {
        // The nested finally still releases the extractor if releasing the decoder throws.
        try { decoder?.release() } finally { extractor.release() }
    }
    }
}
