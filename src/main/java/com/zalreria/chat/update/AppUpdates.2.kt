/*
 * Decodes an update manifest, keeping it only if its fields are sane and its APK sits beside the
 * manifest; any failure yields null.
 */
package com.zalreria.chat.update

import java.net.URI
import java.time.LocalDate
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Extra keys are ignored; a missing field still fails.
 */
private val versionJson = Json { ignoreUnknownKeys = true }

fun parseVersion(text: String, manifestUrl: String): AppVersion? = runCatching {
    val version = versionJson.decodeFromString<AppVersion>(text)
    require(version.versionCode > 0)
    require(version.minVersionCode in 1..version.versionCode)
    require(version.versionName.isNotBlank())
    require(version.sizeBytes > 0)
    require(version.sha256.matches(Regex("[a-fA-F0-9]{64}")))
    // Only checks for an ISO yyyy-MM-dd date; result discarded.
    LocalDate.parse(version.publishedAt)
    val source = URI(manifestUrl)
    val apk = URI(version.apkUrl)
    require(source.scheme in listOf("https", "http"))
    require(apk.scheme == source.scheme && apk.host == source.host && apk.port == source.port)
    require(apk.userInfo == null && apk.query == null && apk.fragment == null)
    // Manifest /rel/version.json gives /rel/, so /rel/app-2.apk passes while /rel/sub/app.apk
    // fails the name pattern.
    val sourceDirectory = source.rawPath.substringBeforeLast('/') + "/"
    require(apk.rawPath.startsWith(sourceDirectory))
    require(apk.rawPath.removePrefix(sourceDirectory).matches(Regex("[A-Za-z0-9._-]+\\.apk")))
    require(apk.normalize() == apk)
    version
}.getOrNull()
