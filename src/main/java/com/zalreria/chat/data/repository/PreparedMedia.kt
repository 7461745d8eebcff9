/*
 * Pairs a media file with its message kind and optional duration, and derives the MIME type from
 * the kind.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.model.MessageKind

import java.io.File

data class PreparedMedia(
    val file: File,
    val kind: MessageKind,
    val durationMs: Long? = null,
) {
    /**
     * Reading this throws IllegalStateException for any kind other than IMAGE or VOICE.
     */
    val mimeType: String
        get() = when (kind) {
            MessageKind.IMAGE -> "image/jpeg"
            MessageKind.VOICE -> "audio/mp4"
            else -> error("不是图片或语音")
        }
}
