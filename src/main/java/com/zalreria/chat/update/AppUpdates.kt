/*
 * Tracks whether a newer app version exists and whether to prompt for it, exposing the result as a
 * read-only state flow. check fetches the latest version and compares it with the installed code
 * and a persisted postponed version code. postpone stores that code and opened clears it, and each
 * drops a non-mandatory prompt. A mutex serializes checks so throttling and state updates don't
 * interleave.
 */
package com.zalreria.chat.update

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import com.zalreria.chat.ui.failureMessage
import java.io.IOException
import java.net.URI
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class AppUpdates(private val currentCode: Int, private val preferences: DataStore<Preferences>,
    private val fetch: suspend () -> AppVersion?, private val elapsedMillis: () -> Long
) {
    private val mutableState = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()
    private val lock = Mutex()
    private var lastAutomatic: Long? = null
    private val postponedCode = intPreferencesKey("postponed_version")

    /**
     * A version is mandatory when the installed code is below its minimum, e.g. installed 40 with
     * minVersionCode 42.
     */
    fun required(version: AppVersion) = currentCode < version.minVersionCode

    suspend fun check(manual: Boolean = false): Unit = lock.withLock {
        val now = elapsedMillis()
        if (!manual) {
            val last = lastAutomatic
            // Automatic checks run at most once per six hours of elapsed time. The time is
            // recorded before fetching, so a failed automatic check still uses up the window,
            // while manual checks bypass it and leave it untouched.
            if (last != null && now - last < SIX_HOURS) return@withLock
            lastAutomatic = now
        }
        mutableState.update { it.copy(checking = true) }
        try {
            // Only a strictly newer version counts; a null or older result clears available.
            val found = fetch()?.takeIf { it.versionCode > currentCode }
            val postponed = preferences.data.first()[postponedCode]
            mutableState.update { current ->
                current.copy(
                    available = found,
                    prompt = when {
                        // A mandatory prompt already shown survives even an empty fetch. A
                        // postponed version is hidden only on automatic checks and only when not
                        // mandatory, so a manual check shows it again.
                        current.prompt?.let(::required) == true -> current.prompt
                        found == null -> null
                        !manual && !required(found) && found.versionCode == postponed -> null
                        else -> found
                    },
                    notice = if (manual && found == null) "当前已是最新版本" else null
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation isn't swallowed by the generic catch below.
            throw cancelled
        } catch (error: Exception) {
            // Automatic failures stay silent, and the finally block always clears checking.
            if (manual) mutableState.update { it.copy(notice = error.failureMessage("检查更新")) }
        } finally { mutableState.update { it.copy(checking = false) } }
    }

    suspend fun postpone(version: AppVersion) {
        // Mandatory versions cannot be postponed.
        if (required(version)) return
        try {
            preferences.edit { it[postponedCode] = version.versionCode }
            mutableState.update { current ->
                if (current.prompt == version) current.copy(prompt = null) else current
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            showNotice("无法保存设置，请重试")
        }
    }

    suspend fun opened(version: AppVersion) {
        try {
            preferences.edit { it.remove(postponedCode) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            // Clearing the postponed version is best effort.
        }
        // A mandatory prompt stays up even after the update is opened.
        if (!required(version)) {
            mutableState.update { current ->
                if (current.prompt == version) current.copy(prompt = null) else current
            }
        }
    }

    fun showNotice(message: String) = mutableState.update { it.copy(notice = message) }
    fun noticeShown() = mutableState.update { it.copy(notice = null) }

    companion object { const val SIX_HOURS = 6 * 60 * 60 * 1000L }
}

/*
 * Decodes an update manifest, keeping it only if its fields are sane and its APK sits beside the
 * manifest; any failure yields null.
 */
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