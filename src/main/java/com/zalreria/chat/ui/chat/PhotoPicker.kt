/*
 * Compresses a picked photo and sends it as media, raising a preparing flag around the work and
 * reporting failures through onError.
 */
package com.zalreria.chat.ui.chat

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.zalreria.chat.media.ImageCompressor

import java.util.concurrent.CancellationException

private suspend fun sendPickedPhoto(
    host: ComposerHost,
    imageCompressor: ImageCompressor,
    uri: Uri,
    onError: (String) -> Unit,
    preparingImage: MutableState<Boolean>
) {
    preparingImage.value = true
    try {
        host.sendMedia(imageCompressor.compress(uri))
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally instead of being shown as an
        // image error.
        throw exception
    } catch (e: Exception) {
        onError("图片处理失败，请选择其他图片")
    } finally {
        // Runs after success, error or cancellation, so the preparing indicator is always cleared.
        preparingImage.value = false
    }
}
