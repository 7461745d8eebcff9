/*
 * Turns picked images into the files the server accepts: JPEG photos for image messages, WebP
 * stickers, and square JPEG avatars cut from a crop area. Images are decoded downscaled, through
 * ImageDecoder (which also applies the EXIF rotation) or, below API 28, through BitmapFactory.
 * Every file is written under cacheDir/media with a random name; the session cleanup deletes that
 * directory.
 */
package com.zalreria.chat.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.repository.PreparedMedia
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A square in source pixels: its left and top edge and its side length. */
data class CropArea(val left: Int, val top: Int, val side: Int)

/** Compresses images for sending, for stickers and for avatars. */
class ImageCompressor(private val context: Context) {
    private val directory = File(context.cacheDir, "media")

    /** A photo for an image message: longest side at most 2048 px, JPEG. */
    suspend fun compress(uri: Uri): PreparedMedia = withContext(Dispatchers.IO) {
        val bitmap = decode(uri, PHOTO_SIDE)
        try {
            PreparedMedia(write(bitmap, Bitmap.CompressFormat.JPEG, 85, "jpg"), MessageKind.IMAGE)
        } finally {
            bitmap.recycle()
        }
    }

    /** A sticker: longest side at most 512 px, WebP (transparency kept). */
    suspend fun sticker(uri: Uri): File = withContext(Dispatchers.IO) {
        val bitmap = decode(uri, STICKER_SIDE)
        try {
            write(bitmap, webp(), 90, "webp")
        } finally {
            bitmap.recycle()
        }
    }

    /** The source shown in the avatar crop dialog: longest side at most 2048 px. */
    suspend fun decodeForAvatar(uri: Uri): Bitmap = withContext(Dispatchers.IO) { decode(uri, PHOTO_SIDE) }

    /** The [crop] square of [source], scaled to 512 × 512, JPEG. [source] stays the caller's. */
    suspend fun avatar(source: Bitmap, crop: CropArea): File = withContext(Dispatchers.IO) {
        val square = Bitmap.createBitmap(source, crop.left, crop.top, crop.side, crop.side)
        val scaled = Bitmap.createScaledBitmap(square, AVATAR_SIDE, AVATAR_SIDE, true)
        try {
            write(scaled, Bitmap.CompressFormat.JPEG, 90, "jpg")
        } finally {
            // Either step may hand back its input unchanged; only bitmaps made here are recycled.
            if (scaled !== square && scaled !== source) scaled.recycle()
            if (square !== source) square.recycle()
        }
    }

    /** Decodes [uri] so that its longest side is at most [maxSide] pixels. */
    private fun decode(uri: Uri, maxSide: Int): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                // Software pixels, so the bitmap can be cropped and compressed.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val scale = maxSide.toFloat() / max(info.size.width, info.size.height)
                if (scale < 1f) {
                    decoder.setTargetSize(
                        (info.size.width * scale).roundToInt().coerceAtLeast(1),
                        (info.size.height * scale).roundToInt().coerceAtLeast(1),
                    )
                }
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("无法读取图片")
        // Power-of-two subsampling first, then an exact scale down to maxSide.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("无法读取图片")
        val scale = maxSide.toFloat() / max(decoded.width, decoded.height)
        if (scale >= 1f) return decoded
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt().coerceAtLeast(1),
            (decoded.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }

    /** Writes [bitmap] to a new file under cacheDir/media; a failed write leaves no file behind. */
    private fun write(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, extension: String): File {
        directory.mkdirs()
        val file = File(directory, "${UUID.randomUUID()}.$extension")
        try {
            val written = file.outputStream().use { bitmap.compress(format, quality, it) }
            if (!written) throw IOException("图片压缩失败")
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        return file
    }

    @Suppress("DEPRECATION")
    private fun webp(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
        else Bitmap.CompressFormat.WEBP

    private companion object {
        const val PHOTO_SIDE = 2048
        const val STICKER_SIDE = 512
        const val AVATAR_SIDE = 512
    }
}
