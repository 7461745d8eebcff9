/*
 * Converts a chat item's image into a sticker file by passing every argument to stickerFromImage
 * and returning its result.
 */
package com.zalreria.chat.ui.chat

import android.content.Context

import com.zalreria.chat.data.repository.MediaRepository
import com.zalreria.chat.media.ImageCompressor

import java.io.File

private suspend fun addItemAsSticker(
    context: Context,
    imageCompressor: ImageCompressor,
    mediaRepository: MediaRepository,
    item: ChatItem
): File = stickerFromImage(context, imageCompressor, mediaRepository, item)
