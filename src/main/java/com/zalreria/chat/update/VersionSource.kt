/*
 * Fetches the update manifest with its own HTTP client on the engine it is handed, without the API
 * client's tokens, and hands the text to parseVersion.
 */
package com.zalreria.chat.update

import com.zalreria.chat.data.remote.ensureSuccess
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

/** Reads version.json from [versionUrl]. */
class VersionSource(engine: HttpClientEngine, private val versionUrl: String) {
    private val client = HttpClient(engine)

    /**
     * A non-2xx reply or a network failure throws; a manifest that parseVersion rejects gives null.
     */
    suspend fun fetch(): AppVersion? {
        val response = client.get(versionUrl)
        response.ensureSuccess()
        return parseVersion(response.bodyAsText(), versionUrl)
    }
}
