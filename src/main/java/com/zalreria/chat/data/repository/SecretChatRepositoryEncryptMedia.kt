/*
 * Reads a saved attachment into memory in one go and writes its encrypted bytes to the target
 * file, using the content's base64 media key.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.crypto.SecretContent
import com.zalreria.chat.crypto.SecretMedia
import com.zalreria.chat.crypto.unb64
import com.zalreria.chat.data.local.SecretMessageRow
import java.io.File

/** Encrypts one attachment from its saved file with the content's media key. */
private fun encryptMediaTo(target: File, row: SecretMessageRow, content: SecretContent) {
    // checkNotNull throws IllegalStateException when the row has no saved path, and the next line
    // does the same when the content has no key.
    val plain = File(checkNotNull(row.localMediaPath)).readBytes()
    target.writeBytes(SecretMedia.encrypt(plain, checkNotNull(content.mediaKey).unb64()))
}
