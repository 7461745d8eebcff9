/*
 * Loads an upload's bytes on the IO dispatcher, checking the size before reading.
 */
package com.zalreria.chat.data.remote

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- 文件上传 ----------------------------------------------------------------
// 读取要发送的文件：整个文件读入内存，大小须在 1 字节到 10 MiB 之间。
internal suspend fun readUpload(file: File): ByteArray = withContext(Dispatchers.IO) {
    // A missing file also reports length 0, so it fails the check below.
    val size = file.length()
    require(size in 1L..10L * 1024 * 1024) {
        "文件不能为空或超过 10 MiB"
    }
    file.readBytes()
}
