/*
 * Sums squared PCM samples into WAVE_BARS time bins spanning the declared duration, then turns
 * each bin's RMS into a level relative to the loudest bin. add is called once per decoded buffer,
 * and levels is read at the end.
 */
package com.zalreria.chat.media

import java.nio.ByteBuffer
import kotlin.math.sqrt

class WaveformRms(private val durationUs: Long) {
    init { require(durationUs > 0) }

    private val energy = DoubleArray(WAVE_BARS)
    private val counts = LongArray(WAVE_BARS)

    fun add(pcm: ByteBuffer, timeUs: Long, sampleRate: Int, channels: Int, floatingPoint: Boolean) {
        require(sampleRate > 0 && channels > 0)
        val bytesPerSample = if (floatingPoint) 4 else 2
        var sampleNumber = 0L
        while (pcm.remaining() >= bytesPerSample * channels) {
            val sampleTimeUs = timeUs + sampleNumber * 1_000_000L / sampleRate
            // The bin is the sample's share of the duration: 5 s into a 10 s clip gives 5_000_000
            // * 26 / 10_000_000 = 13.
            val bin = ((sampleTimeUs.coerceAtLeast(0L) * WAVE_BARS) / durationUs).coerceIn(0L, (WAVE_BARS - 1).toLong()).toInt()
            repeat(channels) {
                val sample = if (floatingPoint) pcm.float.toDouble() else pcm.short / 32768.0
                require(sample.isFinite()) { "无效的 PCM 音量" }
                // 时间超出 [0, durationUs) 的样本不计入任何 bar。
                if (sampleTimeUs in 0..<durationUs) { energy[bin] += sample * sample; counts[bin]++ }
            }
            sampleNumber++
        }
    }

    fun levels(): List<Float> {
        check(counts.any { it > 0 }) { "没有可解码的语音" }
        val rms = energy.indices.map { index -> if (counts[index] == 0L) 0.0 else sqrt(energy[index] / counts[index]) }
        val loudest = rms.max()
        // Bars never fall below MIN_WAVE_LEVEL, and an all-silent clip gives every bar that floor.
        return rms.map { if (loudest == 0.0) MIN_WAVE_LEVEL else (it / loudest).toFloat().coerceIn(MIN_WAVE_LEVEL, 1f) }
    }
}
