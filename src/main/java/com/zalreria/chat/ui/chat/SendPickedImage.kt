/*
 * Compresses a picked image and passes the result to the view model, setting a Compose state flag
 * around the work so the UI can show progress.
 */
package com.zalreria.chat.ui.chat

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zalreria.chat.media.ImageCompressor
import java.util.concurrent.CancellationException

/**
 * 压缩用户选中的图片并交给 viewModel.sendMedia 发送。
 *
 * 处理期间 preparingImage 为 true；普通异常不抛出，转成 mediaError 文案。
 */
suspend fun sendPickedImage(
    viewModel: ChatViewModel,
    compressor: ImageCompressor,
    uri: Uri,
    preparingImage: MutableState<Boolean>,
    mediaError: MutableState<String?>,
) {
    preparingImage.value = true
    try {
        val meta = compressor.compress(uri)
        viewModel.sendMedia(meta)
    } catch (ce: CancellationException) {
        // 协程取消不该吞，直接重新抛出，不弹"图片处理失败"误报。
        throw ce
    } catch (e: Exception) {
        mediaError.value = e.message ?: "处理图片失败，请重试"
    } finally {
        // Reset in finally, so the flag clears on success, failure and cancellation alike.
        preparingImage.value = false
    }
}
