/*
 * Copies a successful HTTP response body into a file through an 8 KiB buffer, checking the running
 * total before each write.
 */
package com.zalreria.chat.data.remote

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream

/**
 * 把响应体逐块流式写入 [destination]。
 *
 * 非 2xx 响应先经 [ensureSuccess] 转成 [ApiException]；累计字节超过 10 MiB 时
 * [require] 抛 `IllegalArgumentException`，超出部分不会写入磁盘。
 *
 * @param destination 写入的目标文件。
 */
internal suspend fun HttpResponse.downloadBodyTo(destination: File) {
    ensureSuccess()

    val channel: ByteReadChannel = bodyAsChannel()
    var totalRead = 0L
    FileOutputStream(destination).use { out ->
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = channel.readAvailable(buffer)
            if (read < 0) break // EOF
            totalRead += read
            // The check runs before writing, so a chunk that lifts the total past 10,485,760 bytes
            // throws, and none of that chunk reaches the file.
            require(totalRead <= 10L * 1024 * 1024) {
                "媒体文件超过 10 MiB"
            }
            out.write(buffer, 0, read)
        }
    }
}
