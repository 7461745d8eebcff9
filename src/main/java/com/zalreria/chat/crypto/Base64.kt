/*
 * Base64 text for keys, signatures, ciphertexts and media keys as they travel in JSON and sit in
 * SQL row ids: the standard alphabet with padding.
 */
package com.zalreria.chat.crypto

import java.util.Base64

fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)

@JvmName("b64Of")
fun b64(bytes: ByteArray): String = bytes.b64()

/** Throws IllegalArgumentException when the text is not valid base64. */
fun String.unb64(): ByteArray = Base64.getDecoder().decode(this)
