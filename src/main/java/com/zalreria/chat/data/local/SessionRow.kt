/*
 * Maps a string id to a session record; data-class equality compares the record array by
 * reference.
 */
package com.zalreria.chat.data.local

data class SessionRow(val id: String, val record: ByteArray)
