package com.zalreria.chat.data.remote

import java.io.File

/**
 * 把待上传的媒体文件读成字节，并施加 10 MiB 的大小上限——空文件或超限文件在离开设备前就本地拦住。
 *
 * 大小探测走 [File.length]（只读元数据，不读内容）。
 *
 * 返回读出的完整字节；超限/为空则抛 [IllegalArgumentException]。
 */
internal fun readUploadBytes(file: File): ByteArray {
    val size = file.length() // 只读元数据
    // Accepts 1..10,485,760 bytes; a missing file reports length 0 and fails too.
    require(size in 1L..10L * 1024 * 1024) { "文件不能为空或超过 10 MiB" }
    return file.readBytes()
}
