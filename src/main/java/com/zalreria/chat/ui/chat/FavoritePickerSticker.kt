/*
 * Turns a picked image Uri into a sticker file by delegating to ImageCompressor.sticker.
 */
package com.zalreria.chat.ui.chat

import android.net.Uri

import com.zalreria.chat.media.ImageCompressor

import java.io.File

private suspend fun prepareSticker(
    imageCompressor: ImageCompressor,
    uri: Uri
): File = imageCompressor.sticker(uri)
