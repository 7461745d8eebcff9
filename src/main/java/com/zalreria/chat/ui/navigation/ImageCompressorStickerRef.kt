/*
 * Adapts ImageCompressor.sticker into a suspend (Uri) -> File? function object, returning its
 * nullable result unchanged.
 */
package com.zalreria.chat.ui.navigation

import android.net.Uri
import com.zalreria.chat.media.ImageCompressor
import java.io.File

internal class ImageCompressorStickerRef(private val compressor: ImageCompressor) : suspend (Uri) -> File? {
    /**
     * Suspends for as long as the compressor call does.
     */
    override suspend fun invoke(uri: Uri): File? = compressor.sticker(uri)
}
