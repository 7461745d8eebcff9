/*
 * Pairs a ciphertext string with the type label sent alongside it.
 */
package com.zalreria.chat.crypto

data class Envelope(
    val type: String,
    val ciphertext: String,
)
