/*
 * Maps a recording amplitude onto a bar level, clamped to the 16-bit maximum, across 50 dB above
 * MIN_WAVE_LEVEL.
 */
package com.zalreria.chat.media

import kotlin.math.log10

const val WAVE_BARS = 26

const val MIN_WAVE_LEVEL = 0.12f

fun recordingLevel(amplitude: Int): Float {
    if (amplitude <= 0) return MIN_WAVE_LEVEL
    val decibels = 20.0 * log10(minOf(amplitude, Short.MAX_VALUE.toInt()) / Short.MAX_VALUE.toDouble())
    return (MIN_WAVE_LEVEL + 0.88f * ((decibels + 50.0) / 50.0).coerceIn(0.0, 1.0)).toFloat()
}
