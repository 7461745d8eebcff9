/*
 * Update manifest record decoded from JSON; parseVersion validates every field except notes.
 */
package com.zalreria.chat.update

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val minVersionCode: Int,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val publishedAt: String,
    val notes: String,
)
