/*
 * Maps wire type strings to message kinds.
 */
package com.zalreria.chat.data.model

/** Message types. */
enum class MessageKind {
    TEXT,
    IMAGE,
    VOICE,
    STICKER,

    /** Fallback for unknown wire values. */
    OTHER;

    companion object {
        /**
         * Matching is exact and case-sensitive; any unrecognised string yields OTHER instead of
         * throwing.
         */
        fun of(wire: String): MessageKind = when (wire) {
            "text" -> TEXT
            "image" -> IMAGE
            "voice" -> VOICE
            "sticker" -> STICKER
            else -> OTHER
        }
    }
}
