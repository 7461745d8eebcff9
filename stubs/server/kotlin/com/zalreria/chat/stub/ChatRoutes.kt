/*
 * Stands in for the chat backend: its REST routes (auth, profile, users, conversations, messages,
 * media, groups, keys, stickers, version.json), working on ChatBackend's in-memory state.
 */
package com.zalreria.chat.stub

import com.zalreria.chat.data.remote.dto.AddPreKeysRequest
import com.zalreria.chat.data.remote.dto.ConversationEndedFrame
import com.zalreria.chat.data.remote.dto.CreateGroupRequest
import com.zalreria.chat.data.remote.dto.ErrorResponse
import com.zalreria.chat.data.remote.dto.FavoriteStickerRequest
import com.zalreria.chat.data.remote.dto.FavoriteStickersDto
import com.zalreria.chat.data.remote.dto.GroupChangedFrame
import com.zalreria.chat.data.remote.dto.GroupRemovedFrame
import com.zalreria.chat.data.remote.dto.InviteGroupMembersRequest
import com.zalreria.chat.data.remote.dto.LoginRequest
import com.zalreria.chat.data.remote.dto.MediaUploaded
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
import com.zalreria.chat.data.remote.dto.UpdateProfileRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.HttpStatusCode.Companion.Forbidden
import io.ktor.http.HttpStatusCode.Companion.NotFound
import io.ktor.http.HttpStatusCode.Companion.PayloadTooLarge
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.route
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

internal const val MAX_UPLOAD = 10L * 1024 * 1024

/** A raw body (image, audio, WebP). */
internal class Bytes(val data: ByteArray, val type: ContentType)

/** The file part (`file`) and the text parts of a multipart upload. */
internal class Upload(val fields: Map<String, String>, val type: String, val bytes: ByteArray)

internal suspend fun ApplicationCall.respondFail(f: Fail) {
    if (f.status == HttpStatusCode.Unauthorized) response.header(HttpHeaders.WWWAuthenticate, "Bearer")
    respond(f.status, ErrorResponse(f.code, f.code))
}

/** A route whose [block] gets the caller's user id (0 on open paths) and returns the body: Unit = 204. */
internal inline fun <reified T : Any> Route.api(method: HttpMethod, path: String, crossinline block: suspend RoutingCall.(me: Long) -> T) {
    route(path, method) {
        handle {
            try {
                when (val r = call.block(call.attributes.getOrNull(CallerKey)?.id ?: 0L)) {
                    is Unit -> call.respond(HttpStatusCode.NoContent)
                    is Bytes -> call.respondBytes(r.data, r.type)
                    else -> call.respond(r)
                }
            } catch (f: Fail) {
                call.respondFail(f)
            }
        }
    }
}

internal fun RoutingCall.long(name: String, code: String) = parameters[name]?.toLongOrNull() ?: fail(NotFound, code)

/**
 * Reads a multipart body by hand: the app's parts carry `Content-Disposition: filename=…` beside
 * the `form-data; name=…` header that Ktor adds, which a stock parser may take for a text field.
 */
internal suspend fun RoutingCall.upload(): Upload {
    val boundary = request.contentType().parameter("boundary") ?: bad("invalid_media")
    val body = String(receiveChannel().readRemaining(MAX_UPLOAD + 65_536).readByteArray(), Charsets.ISO_8859_1)
    val fields = mutableMapOf<String, String>()
    var file: Pair<String, ByteArray>? = null
    for (part in body.split("--$boundary")) {
        val split = part.indexOf("\r\n\r\n")
        if (split < 0) continue
        val head = part.substring(0, split)
        val content = part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = Regex("""(?<!file)name="?([^";\r\n]+)""").find(head)?.groupValues?.get(1) ?: continue
        if (name == "file") {
            file = (Regex("""(?i)content-type:\s*([^;\r\n]+)""").find(head)?.groupValues?.get(1)?.trim() ?: "") to content
        } else {
            fields[name] = content.toString(Charsets.UTF_8)
        }
    }
    val (type, bytes) = file ?: bad("invalid_media")
    if (bytes.size > MAX_UPLOAD) fail(PayloadTooLarge, "media_too_large")
    if (bytes.isEmpty()) bad("invalid_media")
    return Upload(fields, type, bytes)
}

/** Width and height from a WebP header (VP8, VP8L or VP8X), or null. */
private fun webpSize(b: ByteArray): Pair<Int, Int>? {
    if (b.size < 30 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WEBP") return null
    fun u(i: Int) = b[i].toInt() and 0xff
    return when (String(b, 12, 4)) {
        "VP8 " -> ((u(26) or (u(27) shl 8)) and 0x3fff) to ((u(28) or (u(29) shl 8)) and 0x3fff)
        "VP8L" -> (1 + (u(21) or ((u(22) and 0x3f) shl 8))) to (1 + ((u(22) shr 6) or (u(23) shl 2) or ((u(24) and 0x0f) shl 10)))
        "VP8X" -> (1 + (u(24) or (u(25) shl 8) or (u(26) shl 16))) to (1 + (u(27) or (u(28) shl 8) or (u(29) shl 16)))
        else -> null
    }?.takeIf { it.first > 0 && it.second > 0 }
}

/** 1–32 characters after trimming, no line breaks or other control characters (ProfileRepository's rule). */
private fun validName(raw: String, code: String): String {
    val s = raw.trim()
    if (s.codePointCount(0, s.length) !in 1..32 || s.any { it.isISOControl() || it == '\u2028' || it == '\u2029' }) bad(code)
    return s
}

internal fun Route.routes(b: ChatBackend) = with(b) {
    fun user(id: Long) = users[id] ?: fail(NotFound, "user_not_found")
    fun conv(id: Long, me: Long) = convs[id]?.takeIf { it.listedFor(me) } ?: fail(NotFound, "conversation_not_found")
    fun group(id: Long, me: Long) = convs[id]?.takeIf { it.type == "group" && me in it.members } ?: fail(NotFound, "group_not_found")
    fun open(c: Conv) = c.also { if (it.endedAt != null) bad("group_dissolved") }
    fun pack(id: String?) = packs[id] ?: fail(NotFound, "sticker_pack_not_found")
    fun sticker(id: String?) = stickers[id] ?: fail(NotFound, "sticker_not_found")
    fun packDto(p: Pack, me: Long) = StickerPackDto(p.id, p.title, users.getValue(p.ownerId).dto(), p.stickers.toList(), p.ownerId == me || me in p.installed)
    fun stickerDto(s: Sticker) = StickerDto(s.id, s.packId, s.width, s.height)
    fun addSticker(u: Upload, me: Long, packId: String?): Sticker {
        if (u.type != "image/webp") fail(HttpStatusCode.UnsupportedMediaType, "unsupported_media_type")
        val (w, h) = webpSize(u.bytes) ?: bad("invalid_media")
        return Sticker("s${newId()}", packId, me, w, h, u.bytes).also { stickers[it.id] = it }
    }
    fun jpeg(u: Upload) = u.bytes.also { if (u.type != "image/jpeg") fail(HttpStatusCode.UnsupportedMediaType, "unsupported_media_type") }
    fun groupChanged(c: Conv) = pushAll(c, GroupChangedFrame(c.id))
    fun members(ids: List<Long>, me: Long) = ids.toSet().minus(me).also { s -> if (s.isEmpty() || s.any { it !in users }) bad("invalid_group_members") }

    // ---- auth ----
    api(Post, "auth/register") {
        val r = receive<RegisterRequest>()
        if (!r.username.matches(Regex("[A-Za-z0-9_]{3,20}"))) bad("invalid_username")
        if (r.password.length !in 6..128) bad("invalid_password")
        val id = locked {
            if (users.values.any { it.username == r.username }) fail(HttpStatusCode.Conflict, "username_taken")
            newId().also { users[it] = User(it, r.username, r.password) }
        }
        issue(id)
    }
    api(Post, "auth/login") {
        val r = receive<LoginRequest>()
        val u = locked { users.values.firstOrNull { it.username == r.username && it.password == r.password } }
            ?: fail(HttpStatusCode.Unauthorized, "invalid_credentials")
        issue(u.id)
    }
    api(Post, "auth/refresh") {
        refresh(receive<RefreshRequest>().refreshToken)
    }
    api(Post, "auth/logout") { logout(attributes[CallerKey].sid) }

    // ---- profile and users ----
    api(Get, "me") { me -> locked { user(me).dto() } }
    api(Patch, "me") { me ->
        val name = validName(receive<UpdateProfileRequest>().displayName, "invalid_display_name")
        locked { user(me).also { it.displayName = name }.dto() }
    }
    api(Put, "me/avatar") { me ->
        val bytes = jpeg(upload())
        locked { user(me).also { it.avatar = bytes; it.avatarVersion = randomToken(6) }.dto() }
    }
    api(Delete, "me/avatar") { me -> locked { user(me).also { it.avatar = null; it.avatarVersion = null }.dto() } }
    api(Get, "users") { me ->
        val q = parameters["query"].orEmpty().trim()
        locked {
            if (q.isEmpty()) emptyList() else users.values.filter {
                it.id != me && (it.username.contains(q, ignoreCase = true) || it.displayName.contains(q, ignoreCase = true))
            }.take(50).map { it.dto() }
        }
    }
    api(Get, "users/{id}/avatar") {
        locked { user(long("id", "user_not_found")).avatar }?.let { Bytes(it, ContentType.Image.JPEG) } ?: fail(NotFound, "user_not_found")
    }

    // ---- conversations and messages ----
    api(Get, "conversations") { me ->
        locked {
            convs.values.filter { it.listedFor(me) }
                .sortedByDescending { c -> c.messages.lastOrNull()?.sentAt ?: c.createdAt }
                .map { conversationDto(it, me) }
        }
    }
    api(Post, "conversations") { me ->
        val r = receive<OpenConversationRequest>()
        locked {
            user(r.peerId)
            if (r.peerId == me) bad("invalid_peer")
            if (r.type !in setOf("normal", "secret")) bad("invalid_peer")
            if (r.type == "secret" && r.peerId !in keys) fail(NotFound, "keys_not_found")
            val pair = setOf(me, r.peerId)
            val c = convs.values.firstOrNull { it.type == r.type && it.members == pair && it.endedAt == null }
                ?: Conv(newId(), r.type, pair.toMutableSet(), now()).also { convs[it.id] = it }
            conversationDto(c, me)
        }
    }
    api(Put, "conversations/{id}/mute") { me ->
        val muted = receive<MuteRequest>().muted
        locked { conv(long("id", "conversation_not_found"), me).muted.apply { if (muted) add(me) else remove(me) } }
        Unit
    }
    api(Delete, "conversations/{id}") { me ->
        locked {
            val c = conv(long("id", "conversation_not_found"), me).takeIf { it.type == "secret" } ?: fail(NotFound, "conversation_not_found")
            val at = c.endedAt ?: now().also { c.endedAt = it }
            dropPending(c.id)
            pushAll(c, ConversationEndedFrame(c.id, at))
            // Ended for both; off the list of this member only, the peer keeps it (ended) until deleting it too.
            c.deletedBy += me
        }
    }
    api(Get, "conversations/{id}/messages") { me ->
        val limit = (parameters["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        locked {
            val c = conv(long("id", "conversation_not_found"), me)
            fun at(id: String) = c.messages.indexOfFirst { it.clientId == id }.also { if (it < 0) fail(NotFound, "message_not_found") }
            val before = parameters["before"]?.let(::at)
            val after = parameters["after"]?.let(::at)
            val seen = c.messages.withIndex().filter { (i, m) -> me !in m.deletedFor && (before == null || i < before) && (after == null || i > after) }
            (if (after != null) seen.take(limit) else seen.takeLast(limit)).map { messageDto(it.value) }
        }
    }
    api(Get, "conversations/{id}/recalls") { me ->
        locked {
            val c = conv(long("id", "conversation_not_found"), me)
            val since = parameters["after"]?.let { id -> c.messages.firstOrNull { it.clientId == id }?.sentAt } ?: 0L
            c.messages.mapNotNull { m -> m.recalledAt?.takeIf { it >= since }?.let { RecallDto(m.clientId, it) } }
        }
    }
    api(Delete, "messages/{clientId}") { me ->
        locked { msgs[parameters["clientId"]]?.takeIf { me in it.conv.members }?.deletedFor?.add(me) ?: fail(NotFound, "message_not_found") }
        Unit
    }

    // ---- media ----
    api(Post, "media") { me ->
        val u = upload()
        if (u.type !in setOf("image/jpeg", "audio/mp4", "application/octet-stream")) fail(HttpStatusCode.UnsupportedMediaType, "unsupported_media_type")
        val duration = u.fields["durationMs"]?.let { d -> d.toLongOrNull()?.takeIf { it > 0 } ?: bad("invalid_duration") }
        if ((u.type == "audio/mp4") != (duration != null)) bad("invalid_duration")
        locked {
            val c = convs[u.fields["conversationId"]?.toLongOrNull()]?.takeIf { me in it.members } ?: fail(Forbidden, "not_a_member")
            if (c.endedAt != null) bad(if (c.type == "group") "group_dissolved" else "conversation_ended")
            MediaUploaded(Media(newId(), c.id, me, u.type, u.bytes, duration).also { media[it.id] = it }.id)
        }
    }
    api(Get, "media/{id}") { me ->
        locked {
            val m = media[long("id", "message_not_found")] ?: fail(NotFound, "message_not_found")
            if (convs[m.convId]?.members?.contains(me) != true) fail(Forbidden, "not_a_member")
            Bytes(m.bytes, ContentType.parse(m.type))
        }
    }

    // ---- groups ----
    api(Post, "groups") { me ->
        val r = receive<CreateGroupRequest>()
        val title = validName(r.title, "invalid_group_title")
        locked {
            val ids = members(r.memberIds, me)
            if (ids.size + 1 > 100) bad("group_full")
            val c = Conv(newId(), "group", (ids + me).toMutableSet(), now()).also { it.title = title; it.ownerId = me; convs[it.id] = it }
            groupChanged(c)
            groupDto(c)
        }
    }
    api(Get, "groups/{id}") { me -> locked { groupDto(group(long("id", "group_not_found"), me)) } }
    api(Patch, "groups/{id}") { me ->
        val title = validName(receive<RenameGroupRequest>().title, "invalid_group_title")
        locked { open(group(long("id", "group_not_found"), me)).also { it.title = title; groupChanged(it) }.let(::groupDto) }
    }
    api(Post, "groups/{id}/members") { me ->
        val r = receive<InviteGroupMembersRequest>()
        locked {
            val c = open(group(long("id", "group_not_found"), me))
            val ids = members(r.memberIds, me) - c.members
            if (c.members.size + ids.size > 100) bad("group_full")
            c.members += ids
            groupChanged(c)
            groupDto(c)
        }
    }
    api(Delete, "groups/{id}/members/{userId}") { me ->
        locked {
            val c = open(group(long("id", "group_not_found"), me))
            if (c.ownerId != me) fail(Forbidden, "group_owner_required")
            val target = long("userId", "invalid_group_members")
            if (target == me || !c.members.remove(target)) bad("invalid_group_members")
            push(target, GroupRemovedFrame(c.id))
            groupChanged(c)
        }
    }
    api(Post, "groups/{id}/leave") { me ->
        locked {
            val c = group(long("id", "group_not_found"), me)
            if (c.ownerId == me) fail(Forbidden, "group_owner_cannot_leave")
            c.members -= me
            groupChanged(c)
        }
    }
    api(Post, "groups/{id}/dissolve") { me ->
        locked {
            val c = open(group(long("id", "group_not_found"), me))
            if (c.ownerId != me) fail(Forbidden, "group_owner_required")
            c.endedAt = now()
            groupChanged(c)
        }
    }
    api(Put, "groups/{id}/avatar") { me ->
        val bytes = jpeg(upload())
        locked { open(group(long("id", "group_not_found"), me)).also { it.avatar = bytes; it.avatarVersion = randomToken(6); groupChanged(it) }.let(::groupDto) }
    }
    api(Delete, "groups/{id}/avatar") { me ->
        locked { open(group(long("id", "group_not_found"), me)).also { it.avatar = null; it.avatarVersion = null; groupChanged(it) }.let(::groupDto) }
    }
    api(Get, "groups/{id}/avatar") { me ->
        locked { group(long("id", "group_not_found"), me).avatar }?.let { Bytes(it, ContentType.Image.JPEG) } ?: fail(NotFound, "group_not_found")
    }

    // ---- keys ----
    api(Put, "keys") { me ->
        val r = receive<PutKeysRequest>()
        locked {
            val k = keys[me]
            // A new identity makes the old one-time keys useless.
            if (k == null || k.bundle.identityKey != r.identityKey) keys[me] = Keys(r) else k.bundle = r
        }
    }
    api(Post, "keys/prekeys") { me ->
        val r = receive<AddPreKeysRequest>()
        locked { (keys[me] ?: fail(NotFound, "keys_not_found")).preKeys.addAll(r.preKeys) }
        Unit
    }
    api(Get, "keys/count") { me -> locked { PreKeyCountDto(keys[me]?.preKeys?.size?.toLong() ?: 0) } }
    api(Get, "keys/{peerId}") {
        locked {
            val peer = user(long("peerId", "user_not_found")).id
            val k = keys[peer] ?: fail(NotFound, "keys_not_found")
            PreKeyBundleDto(peer, k.bundle.registrationId, k.bundle.identityKey, k.bundle.signedPreKey, k.bundle.kyberPreKey, k.preKeys.removeFirstOrNull())
        }
    }

    // ---- stickers ----
    api(Get, "stickers/packs") { me -> locked { packs.values.filter { it.ownerId == me || me in it.installed }.map { packDto(it, me) } } }
    api(Post, "stickers/packs") { me ->
        val title = validName(receive<StickerPackTitleRequest>().title, "invalid_title")
        locked { packDto(Pack("p${newId()}", me, title).also { packs[it.id] = it }, me) }
    }
    api(Get, "stickers/packs/{id}") { me -> locked { packDto(pack(parameters["id"]), me) } }
    api(Patch, "stickers/packs/{id}") { me ->
        val title = validName(receive<StickerPackTitleRequest>().title, "invalid_title")
        locked {
            val p = pack(parameters["id"])
            if (p.ownerId != me) fail(Forbidden, "not_pack_owner")
            p.title = title
            packDto(p, me)
        }
    }
    api(Delete, "stickers/packs/{id}") { me ->
        locked {
            val p = pack(parameters["id"])
            // The owner deletes the pack with its stickers; anyone else uninstalls it.
            if (p.ownerId != me) p.installed -= me else {
                packs -= p.id
                stickers.keys -= p.stickers.toSet()
                favorites.values.forEach { it.removeAll(p.stickers) }
            }
        }
    }
    api(Post, "stickers/packs/{id}/install") { me -> locked { pack(parameters["id"]).also { it.installed += me }.let { packDto(it, me) } } }
    api(Post, "stickers/packs/{id}/stickers") { me ->
        val u = upload()
        locked {
            val p = pack(parameters["id"])
            if (p.ownerId != me) fail(Forbidden, "not_pack_owner")
            if (p.stickers.size >= 120) bad("too_many_stickers")
            stickerDto(addSticker(u, me, p.id).also { p.stickers += it.id })
        }
    }
    api(Get, "stickers/favorites") { me -> locked { FavoriteStickersDto(favorites[me].orEmpty().toList()) } }
    api(Post, "stickers/favorites") { me ->
        val id = receive<FavoriteStickerRequest>().stickerId
        locked {
            sticker(id)
            favorites.getOrPut(me) { mutableListOf() }.apply { remove(id); add(0, id) }
        }
        Unit
    }
    api(Post, "stickers/favorites/upload") { me ->
        val u = upload()
        locked { stickerDto(addSticker(u, me, null).also { favorites.getOrPut(me) { mutableListOf() }.add(0, it.id) }) }
    }
    api(Delete, "stickers/favorites/{id}") { me -> locked { favorites[me]?.remove(parameters["id"]) }; Unit }
    api(Get, "stickers/{id}") { locked { stickerDto(sticker(parameters["id"])) } }
    api(Delete, "stickers/{id}") { me ->
        locked {
            val s = sticker(parameters["id"])
            if (s.ownerId != me) fail(Forbidden, "not_pack_owner")
            stickers -= s.id
            packs[s.packId]?.stickers?.remove(s.id)
            favorites.values.forEach { it.remove(s.id) }
        }
    }
    api(Get, "stickers/{id}/file") { locked { Bytes(sticker(parameters["id"]).bytes, ContentType("image", "webp")) } }

    // ---- update manifest (no auth) ----
    api(Get, "downloads/version.json") {
        Bytes((versionJson ?: fail(NotFound, "not_found")).toByteArray(), ContentType.Application.Json)
    }
}
