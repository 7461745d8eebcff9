package com.zalreria.chat.data.remote

import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.dto.AddPreKeysRequest
import com.zalreria.chat.data.remote.dto.ConversationDto
import com.zalreria.chat.data.remote.dto.CreateGroupRequest
import com.zalreria.chat.data.remote.dto.FavoriteStickerRequest
import com.zalreria.chat.data.remote.dto.FavoriteStickersDto
import com.zalreria.chat.data.remote.dto.GroupDto
import com.zalreria.chat.data.remote.dto.InviteGroupMembersRequest
import com.zalreria.chat.data.remote.dto.LoginRequest
import com.zalreria.chat.data.remote.dto.MediaUploaded
import com.zalreria.chat.data.remote.dto.MessageDto
import com.zalreria.chat.data.remote.dto.MuteRequest
import com.zalreria.chat.data.remote.dto.OpenConversationRequest
import com.zalreria.chat.data.remote.dto.PreKeyBundleDto
import com.zalreria.chat.data.remote.dto.PreKeyCountDto
import com.zalreria.chat.data.remote.dto.PutKeysRequest
import com.zalreria.chat.data.remote.dto.RecallDto
import com.zalreria.chat.data.remote.dto.RefreshRequest
import com.zalreria.chat.data.remote.dto.RegisterRequest
import com.zalreria.chat.data.remote.dto.RenameGroupRequest
import com.zalreria.chat.data.remote.dto.StickerDto
import com.zalreria.chat.data.remote.dto.StickerPackDto
import com.zalreria.chat.data.remote.dto.StickerPackTitleRequest
import com.zalreria.chat.data.remote.dto.TokenPair
import com.zalreria.chat.data.remote.dto.UpdateProfileRequest
import com.zalreria.chat.data.remote.dto.UserDto
import com.zalreria.chat.data.remote.dto.appJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.AuthCircuitBreaker
import io.ktor.client.plugins.auth.clearAuthTokens
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import io.ktor.websocket.DefaultWebSocketSession
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApiClient(
    private val baseUrl: String,
    engine: HttpClientEngine,
    @PublishedApi internal val tokenStore: TokenStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Base URL with its leading "http" scheme prefix turned into "ws", plus the socket path.
    private val socketUrl: String = Regex("^http").replaceFirst(baseUrl.trimEnd('/'), "ws") + "/ws"

    val httpClient: HttpClient = HttpClient(engine) {
        install(ContentNegotiation) { json(appJson) }
        install(WebSockets)
        install(Auth) {
            bearer {
                loadTokens { currentBearerTokens() }
                refreshTokens { refreshTokens(this) }
            }
        }
        defaultRequest {
            url(baseUrl.trimEnd('/') + "/")
            headers.append("X-Chat-Capabilities", "groups-v1")
        }
    }

    companion object {
        const val PAGE_SIZE = 50
    }

    // ---- Auth (the bearer flow handles the header on the rest) ----------------------------

    suspend fun register(username: String, password: String): TokenPair {
        val response = httpClient.post("auth/register") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(RegisterRequest(username, password))
        }
        response.ensureSuccess()
        return response.body()
    }

    suspend fun login(username: String, password: String): TokenPair {
        val response = httpClient.post("auth/login") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(username, password))
        }
        response.ensureSuccess()
        return response.body()
    }

    suspend fun logout() {
        val response = httpClient.post("auth/logout")
        response.ensureSuccess()
    }

    /*
     * Wraps a Ktor HttpClient with requests for the user profile at the "me" path: fetching it,
     * renaming it, and uploading or removing its avatar. Each method sends one request, passes the
     * response to ensureSuccess, then decodes the body as a UserDto.
     */
    /**
     * apply hands the response to ensureSuccess and then returns that same response, so body is
     * read only after the check has run.
     */
    suspend fun me(): UserDto =
        httpClient.get("me").apply { ensureSuccess(this) }.body()

    suspend fun updateProfile(displayName: String): UserDto =
        httpClient.patch("me") {
            // Marks the body as JSON; how UpdateProfileRequest is encoded depends on the client's
            // configuration.
            contentType(ContentType.Application.Json)
            setBody(UpdateProfileRequest(displayName))
        }.apply { ensureSuccess(this) }.body()

    /** PUT /me/avatar — uploads the file as a multipart/form-data field named "file". */
    suspend fun uploadAvatar(file: File): UserDto {
        // The file is read before the request is built, so a failure here happens before anything
        // is sent.
        val bytes = readUpload(file)
        return httpClient.put("me/avatar") {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // The part is always labeled image/jpeg with filename avatar.jpg, whatever
                        // the given file's name or format.
                        append(
                            "file",
                            bytes,
                            headersOf(
                                HttpHeaders.ContentType to listOf("image/jpeg"),
                                HttpHeaders.ContentDisposition to listOf("filename=\"avatar.jpg\""),
                            ),
                        )
                    },
                ),
            )
        }.apply { ensureSuccess(this) }.body()
    }

    /** DELETE /me/avatar — removes the current avatar, returns the updated [UserDto]. */
    suspend fun deleteAvatar(): UserDto =
        httpClient.delete("me/avatar").apply { ensureSuccess(this) }.body()

    /*
     * Calls the chat backend's user, conversation and group endpoints through an injected Ktor
     * HttpClient. Request paths are relative, so their destination depends on how that client is set
     * up, while baseUrl is used only for avatar links.
     */
    // Builds avatar URLs and runs the suspend calls that fetch users, conversations
    // and groups and create a group over HTTP. Each response is checked with
    // ensureSuccess before its body is read.
    /**
     * trimEnd removes trailing slashes so the path joins with exactly one, e.g. base "b/", id 7,
     * version "3" gives "b/users/7/avatar?v=3".
     */
    fun avatarUrl(userId: Long, version: String): String =
        "${baseUrl.trimEnd('/')}/users/$userId/avatar?v=$version"

    suspend fun searchUsers(query: String): List<UserDto> {
        val response = httpClient.get("users") {
            // Ktor URL-encodes the query value, and an empty query is still sent.
            parameter("query", query)
        }
        response.ensureSuccess()
        // body() takes its target type from the return type, so the JSON must decode as a list of
        // UserDto.
        return response.body()
    }

    suspend fun conversations(): List<ConversationDto> {
        val response = httpClient.get("conversations")
        response.ensureSuccess()
        return response.body()
    }

    suspend fun group(id: Long): GroupDto {
        val response = httpClient.get("groups/$id")
        response.ensureSuccess()
        return response.body()
    }

    suspend fun createGroup(title: String, memberIds: List<Long>): GroupDto {
        val response = httpClient.post("groups") {
            contentType(ContentType.Application.Json)
            // The JSON content type set above lets a content-negotiation converter installed on
            // the client serialize this request object.
            setBody(CreateGroupRequest(title = title, memberIds = memberIds))
        }
        response.ensureSuccess()
        return response.body()
    }

    /*
     * Wraps group endpoints of a remote HTTP API around an injected Ktor HttpClient. Each suspend
     * method sends one request built from a group id and runs ensureSuccess on the response, and
     * rename and invite then read the body as a GroupDto.
     */

    // ── Groups ────────────────────────────────────────────────────────────

    /** Renames a group. */
    suspend fun renameGroup(id: Long, title: String): GroupDto {
        val response = httpClient.patch("groups/$id") {
            // The JSON content type is set before setBody, so the request object is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(RenameGroupRequest(title))
        }
        // ensureSuccess runs before body(), so the GroupDto is read only after that check.
        response.ensureSuccess()
        return response.body()
    }

    /** Adds members to a group. */
    suspend fun inviteGroupMembers(id: Long, memberIds: List<Long>): GroupDto {
        val response = httpClient.post("groups/$id/members") {
            contentType(ContentType.Application.Json)
            setBody(InviteGroupMembersRequest(memberIds))
        }
        response.ensureSuccess()
        return response.body()
    }

    /** Removes a member from a group. */
    suspend fun removeGroupMember(id: Long, userId: Long) {
        // Both ids travel in the path, so this request sends no body and returns nothing.
        httpClient.delete("groups/$id/members/$userId").ensureSuccess()
    }

    /** Leaves a group. */
    suspend fun leaveGroup(id: Long) {
        // Only the group id is sent, and the request carries no user id.
        httpClient.post("groups/$id/leave").ensureSuccess()
    }

    /*
     * Wraps group and key endpoints as suspend calls on the injected HttpClient. Each method sends one
     * request to a relative path and passes the response to ensureSuccess. Only after that check does
     * it decode a body, where one is returned. Only the avatar URL builder reads baseUrl, and it sends
     * no request.
     */
    /**
     * baseUrl is used only by groupAvatarUrl, where trimEnd('/') prevents a double slash; for example,
     * baseUrl "h/api/", id 5 and version "3" give "h/api/groups/5/avatar?v=3".
     */
    // --- Gruppé: kilépés/feloszlatás --------------------------------------

    /** POST /groups/{id}/dissolve */
    suspend fun dissolveGroup(id: Long) {
        val response = httpClient.post("groups/$id/dissolve")
        // The dissolve call returns no body, so only the status check matters here.
        ensureSuccess(response)
    }

    // --- Gruppé: borítókép ---------------------------------------------------

    /** A gruppé borítójának URL-je, a `version` értékkel `v` query paraméterként. */
    fun groupAvatarUrl(id: Long, version: String): String =
        "${baseUrl.trimEnd('/')}/groups/$id/avatar?v=$version"

    /** PUT /groups/{id}/avatar (multipart) — feltöltés JPEG-ként. */
    suspend fun uploadGroupAvatar(id: Long, file: File): GroupDto {
        // The file is read fully before the request starts.
        val bytes = readUpload(file)
        val response = httpClient.put("groups/$id/avatar") {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // The part is always labelled image/jpeg and named avatar.jpg, whatever
                        // the file's actual type or name.
                        append(
                            "file",
                            bytes,
                            headersOf(
                                HttpHeaders.ContentType to listOf("image/jpeg"),
                                HttpHeaders.ContentDisposition to listOf("filename=\"avatar.jpg\""),
                            ),
                        )
                    },
                ),
            )
        }
        ensureSuccess(response)
        // The body is decoded as GroupDto only after ensureSuccess has run.
        return response.body()
    }

    /** DELETE /groups/{id}/avatar */
    suspend fun deleteGroupAvatar(id: Long): GroupDto {
        val response = httpClient.delete("groups/$id/avatar")
        ensureSuccess(response)
        return response.body()
    }

    /** PUT /keys — JSON törzzsel. */
    suspend fun putKeys(request: PutKeysRequest) {
        val response = httpClient.put("keys") {
            // The JSON content type tells the client how to serialize the request object passed to
            // setBody.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        ensureSuccess(response)
    }

    /*
     * Wraps one Ktor HttpClient so callers get the key-exchange and conversation requests as
     * suspending functions returning typed DTOs, with all paths given as relative strings.
     */
    // Suspending HTTP calls that upload pre-keys, read the pre-key count, fetch a peer's key
    // bundle and open a secret conversation. Every response goes through ensureSuccess before
    // its body is read.

    // ── E2E endpoints ─────────────────────────────────────────────────────────────────────────

    suspend fun addPreKeys(request: AddPreKeysRequest) {
        val response = httpClient.post("keys/prekeys") {
            // The JSON content type is set before setBody so the client's content negotiation
            // knows to serialize the request as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // There is no return value, so the upload counts as accepted only when ensureSuccess
        // returns without throwing.
        ensureSuccess(response)
    }

    suspend fun preKeyCount(): Long {
        val response = httpClient.get("keys/count")
        ensureSuccess(response)
        // Only the count field is returned, so callers never see PreKeyCountDto itself.
        return response.body<PreKeyCountDto>().count
    }

    suspend fun keys(peerId: Long): PreKeyBundleDto {
        // peerId is placed straight into the path, so peer 42 requests keys/42.
        val response = httpClient.get("keys/$peerId")
        ensureSuccess(response)
        // The body is decoded as PreKeyBundleDto, the type inferred from the declared return type.
        return response.body()
    }

    suspend fun openSecretConversation(peerId: Long): ConversationDto {
        val response = httpClient.post("conversations") {
            contentType(ContentType.Application.Json)
            // kind is always "secret", so this call opens no other kind of conversation.
            setBody(OpenConversationRequest(peerId = peerId, type = "secret"))
        }
        ensureSuccess(response)
        return response.body()
    }

    /*
     * Wraps an injected Ktor HttpClient to call conversation endpoints: open a conversation with a
     * peer, mute or unmute one, delete one, and page through its messages. Each method sends one
     * request and calls ensureSuccess on the response before decoding any JSON body.
     */

    suspend fun openConversation(peerId: Long): ConversationDto {
        val response = httpClient.post("conversations") {
            contentType(ContentType.Application.Json)
            // Every conversation opened here is requested with the fixed kind "normal".
            setBody(OpenConversationRequest(peerId, "normal"))
        }
        response.ensureSuccess()
        // The declared return type picks the body decoding, here ConversationDto.
        return response.body()
    }

    suspend fun setMuted(conversationId: Long, muted: Boolean) {
        val response = httpClient.put("conversations/$conversationId/mute") {
            contentType(ContentType.Application.Json)
            setBody(MuteRequest(muted))
        }
        response.ensureSuccess()
    }

    suspend fun endSecretConversation(id: Long) {
        // Sends a DELETE with no body to the conversation's own path.
        val response = httpClient.delete("conversations/$id")
        response.ensureSuccess()
    }

    suspend fun messages(
        conversationId: Long,
        before: String? = null,
        after: String? = null,
        limit: Int = PAGE_SIZE
    ): List<MessageDto> {
        val response = httpClient.get("conversations/$conversationId/messages") {
            // Null cursors add no query parameter, so messages(7) requests
            // conversations/7/messages?limit=50.
            before?.let { parameter("before", it) }
            after?.let { parameter("after", it) }
            // The limit is always sent and defaults to 50.
            parameter("limit", limit)
        }
        response.ensureSuccess()
        return response.body()
    }


    suspend fun recalls(conversationId: Long, after: String?): List<RecallDto> {
        val response = httpClient.get("conversations/$conversationId/recalls") {
            parameter("after", after)
        }
        response.ensureSuccess()
        return response.body()
    }

    suspend fun deleteMessage(clientId: String) {
        httpClient.delete("messages/$clientId").ensureSuccess()
    }

    suspend fun openSocket(background: Boolean = false): DefaultWebSocketSession =
        httpClient.webSocketSession(
            if (background) "$socketUrl?background=1" else socketUrl
        )

    fun mediaUrl(id: Long): String = "$baseUrl/media/$id"

    fun stickerFileUrl(id: String): String = "$baseUrl/stickers/$id/file"

    // --- Stickers ---

    suspend fun stickerPacks(): List<StickerPackDto> {
        val response = httpClient.get("stickers/packs")
        response.ensureSuccess()
        return response.body()
    }

    suspend fun createStickerPack(title: String): StickerPackDto {
        val response = httpClient.post("stickers/packs") {
            contentType(ContentType.Application.Json)
            setBody(StickerPackTitleRequest(title))
        }
        response.ensureSuccess()
        return response.body()
    }

    /*
     * Calls the sticker pack endpoints through one injected Ktor HttpClient and turns each reply into
     * DTOs. Every method sends a single request, passes the response to ensureSuccess, and only then
     * reads the body, so decoding always follows the status check.
     */
    /**
     * Holds no state beyond the injected client, so calls are independent and can run in any order.
     */
    /** GET /stickers/packs/{id} → fetch a pack. */
    suspend fun stickerPack(id: String): StickerPackDto {
        // The id goes into the path as given, so id "42" requests "stickers/packs/42"; the path
        // names no host, which comes from the client's setup.
        val response = httpClient.get("stickers/packs/$id")
        response.ensureSuccess()
        return response.body()
    }

    /** PATCH /stickers/packs/{id} → rename a pack. */
    suspend fun renameStickerPack(id: String, title: String): StickerPackDto {
        val response = httpClient.patch("stickers/packs/$id") {
            // The JSON content type lets the client's serializer encode the title request object
            // as the body.
            contentType(ContentType.Application.Json)
            setBody(StickerPackTitleRequest(title))
        }
        response.ensureSuccess()
        return response.body()
    }

    /** DELETE /stickers/packs/{id} → remove a pack. */
    suspend fun removeStickerPack(id: String) {
        // No body is read, so only the status check decides the outcome.
        httpClient.delete("stickers/packs/$id").ensureSuccess()
    }

    /** POST /stickers/packs/{id}/install → install a pack. */
    suspend fun installStickerPack(id: String): StickerPackDto {
        // Sent with no request body; the pack returned in the response is decoded after the status
        // check.
        val response = httpClient.post("stickers/packs/$id/install")
        response.ensureSuccess()
        return response.body()
    }

    /** POST /stickers/packs/{packId}/stickers → upload one WEBP sticker to a pack. */
    suspend fun addSticker(packId: String, webp: File): StickerDto =
        uploadSticker("stickers/packs/$packId/stickers", webp)

    /*
     * Wraps a Ktor HttpClient with suspend calls that fetch or delete stickers and manage the
     * favorite-sticker list. Each call sends one request to a relative path and passes the response to
     * ensureSuccess. Only after that does it decode a body, so callers get a DTO or an id list rather
     * than a raw response.
     */
    suspend fun sticker(id: String): StickerDto {
        val response = httpClient.get("stickers/$id")
        ensureSuccess(response)
        return response.body<StickerDto>()
    }

    suspend fun deleteSticker(id: String) {
        val response = httpClient.delete("stickers/$id")
        ensureSuccess(response)
    }

    suspend fun favoriteStickers(): List<String> {
        val response = httpClient.get("stickers/favorites")
        ensureSuccess(response)
        // The favorites endpoint answers with a wrapper object, and only its stickerIds list is
        // returned.
        return response.body<FavoriteStickersDto>().stickerIds
    }

    suspend fun addFavoriteSticker(id: String) {
        val request = httpClient.post("stickers/favorites") {
            // Declaring JSON lets the client serialize the FavoriteStickerRequest object as the
            // request body.
            contentType(ContentType.Application.Json)
            setBody(FavoriteStickerRequest(id))
        }
        ensureSuccess(request)
    }

    /**
     * Delegates to uploadSticker with the favorites upload path and passes the file through
     * unchanged.
     */
    suspend fun uploadFavoriteSticker(webp: File): StickerDto =
        uploadSticker("stickers/favorites/upload", webp)

    suspend fun removeFavoriteSticker(id: String) {
        val response = httpClient.delete("stickers/favorites/$id")
        ensureSuccess(response)
    }

    /*
     * Uploads files as multipart forms and streams media downloads to disk through the shared Ktor
     * client. Each upload reads the whole file into memory, posts it in a form part named file, calls
     * ensureSuccess and only then decodes the response body. A download writes into a sibling .part
     * file and moves it onto the destination once the body has been read. A failed status is thrown
     * before any file is created.
     */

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
                    throw apiException(response.status.value, text)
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

    /*
     * Refreshes bearer tokens for the Ktor Auth plugin and sends JSON POSTs that bypass it. refresh
     * posts the old refresh token to auth/refresh, saves the returned pair in tokenStore, then gives
     * the plugin bearer tokens, or returns null on failure. withoutAuth posts through the owned
     * httpClient with a marker that keeps the Auth plugin out.
     */

    /* ── auth ───────────────────────────────────────────────────────────── */

    internal suspend fun RefreshTokensParams.refresh(): BearerTokens? {
        // With no earlier refresh token there is nothing to exchange, so this returns null before
        // any network call.
        val oldRefreshToken = oldTokens?.refreshToken ?: return null
        val response = client.post("auth/refresh") {
            // Keeps a 401 on this call from starting another refresh.
            markAsRefreshTokenRequest()
            contentType(ContentType.Application.Json)
            setBody(RefreshRequest(oldRefreshToken))
        }
        if (!response.status.isSuccess()) {
            // A rejected refresh token means the session is gone for good.
            if (response.status == HttpStatusCode.Unauthorized) tokenStore.clear()
            // Non-401 failures return null but keep stored tokens.
            return null
        }
        // The pair is saved before conversion, so storage matches the tokens handed back.
        return response.body<TokenPair>()
            .toTokens()
            .also { tokenStore.save(it) }
            .toBearer()
    }

    /** POST without the bearer handler. */
    private suspend inline fun <reified T> withoutAuth(path: String, body: T): HttpResponse =
        httpClient.post(path) {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    /** Marks the request so the Auth plugin does not touch it. */
    private fun HttpRequestBuilder.skipAuth() {
        attributes.put(AuthCircuitBreaker, Unit)
    }
}
