/*
 * Uploads files as multipart forms and streams media downloads to disk through the shared Ktor
 * client. Each upload reads the whole file into memory, posts it in a form part named file, calls
 * ensureSuccess and only then decodes the response body. A download writes into a sibling .part
 * file and moves it onto the destination once the body has been read. A failed status is thrown
 * before any file is created.
 */
package com.zalreria.chat.data.remote

import com.zalreria.chat.data.remote.dto.MediaUploaded
import com.zalreria.chat.data.remote.dto.StickerDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.clearAuthTokens
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class ApiClient(
    private val ioDispatcher: CoroutineDispatcher,
    val httpClient: HttpClient,
) {
    // Reads the whole upload into memory on the IO dispatcher.
    private suspend fun readUpload(file: File): ByteArray = withContext(ioDispatcher) { file.readBytes() }

    private suspend fun uploadSticker(path: String, webp: File): StickerDto {
        val bytes = readUpload(webp)
        val response = httpClient.submitFormWithBinaryData(
            url = path,
            formData = formData {
                append(
                    key = "file",
                    value = bytes,
                    headers = Headers.build {
                        append(HttpHeaders.ContentType, "image/webp")
                        append(HttpHeaders.ContentDisposition, "filename=\"sticker.webp\"")
                    },
                )
            },
        )
        ensureSuccess(response)
        return response.body()
    }

    suspend fun uploadMedia(conversationId: Long, file: File, mimeType: String, durationMs: Long?): Long {
        val bytes = readUpload(file)
        val response = httpClient.submitFormWithBinaryData(
            url = "media",
            formData = formData {
                append("conversationId", conversationId.toString())
                // When durationMs is null the field is left out of the form entirely rather than
                // sent empty.
                durationMs?.let { append("durationMs", it.toString()) }
                append(
                    key = "file",
                    value = bytes,
                    headers = Headers.build {
                        append(HttpHeaders.ContentType, mimeType)
                        // The file name depends only on mimeType: image/jpeg gives image.jpg, and
                        // any other type, for example image/png, gives voice.m4a, while
                        // Content-Type still carries the real mimeType.
                        append(
                            HttpHeaders.ContentDisposition,
                            "filename=\"${if (mimeType == "image/jpeg") "image.jpg" else "voice.m4a"}\"",
                        )
                    },
                )
            },
        )
        ensureSuccess(response)
        // The response is decoded as MediaUploaded and only its mediaId is handed back.
        return response.body<MediaUploaded>().mediaId
    }

    suspend fun downloadMedia(id: Long, destination: File) {
        withContext(ioDispatcher) {
            httpClient.prepareGet(mediaUrl(id)).execute { response ->
                if (!response.status.isSuccess()) {
                    val text = response.bodyAsText()
                    throw ApiException(response.status.value, text)
                }
                // Writing to name.part beside the destination keeps a partly downloaded file from
                // appearing under the final name.
                val tmp = File(destination.parentFile, "${destination.name}.part")
                tmp.parentFile?.mkdirs()
                val channel: ByteReadChannel = response.bodyAsChannel()
                tmp.outputStream().use { sink ->
                    val buffer = ByteArray(8 * 1024)
                    // Copies at most 8 KiB per read and stops when the channel closes or a read
                    // returns zero or less.
                    while (!channel.isClosedForRead) {
                        val read = channel.readAvailable(buffer, 0, buffer.size)
                        if (read <= 0) break
                        sink.write(buffer, 0, read)
                    }
                }
                // If the rename fails, the temp file is copied over the destination, replacing any
                // existing file, and then deleted.
                if (!tmp.renameTo(destination)) {
                    tmp.copyTo(destination, overwrite = true)
                    tmp.delete()
                }
            }
        }
    }

    fun clearCachedTokens() {
        // Drops the tokens cached by the client's Auth plugin, so they are loaded again on the
        // next request.
        httpClient.clearAuthTokens()
    }
}
