/*
 * Maps a string id to a signed pre-key record, whose array equality is by reference.
 */
package com.zalreria.chat.data.local

data class SignedPreKeyRow(val id: String, val record: ByteArray)
