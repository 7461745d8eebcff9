/*
 * Decrypts the temporary file's bytes using the media key passed through unb64 and writes the
 * result to plain. A null mediaKey makes checkNotNull throw IllegalStateException.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.crypto.SecretMedia
import com.zalreria.chat.crypto.unb64

import java.io.File

private class MediaFileDecrypt(private val plain: File, private val temporary: File, private val p: SecretContent) {
    suspend fun invoke() {
            plain.writeBytes(SecretMedia.decrypt(temporary.readBytes(), checkNotNull(p.mediaKey).unb64()))
        }
}
