/*
 * Stands in for the chat backend (https://messenger.example), which can't be had here: a small
 * in-memory server on 127.0.0.1 speaking the protocol the app's ApiClient and ChatSocket use
 * (REST under /, the WebSocket at /ws, GET /downloads/version.json). State lives as long as the
 * process. The REST routes are in ChatRoutes.kt.
 */
package com.zalreria.chat.stub

import com.zalreria.chat.data.remote.dto.AckFrame
import com.zalreria.chat.data.remote.dto.ClientFrame
import com.zalreria.chat.data.remote.dto.ConversationDto
import com.zalreria.chat.data.remote.dto.DeliveredFrame
import com.zalreria.chat.data.remote.dto.ErrorFrame
import com.zalreria.chat.data.remote.dto.GroupDto
import com.zalreria.chat.data.remote.dto.GroupSummaryDto
import com.zalreria.chat.data.remote.dto.MessageDto
import com.zalreria.chat.data.remote.dto.MessageFrame
import com.zalreria.chat.data.remote.dto.PeerReadFrame
import com.zalreria.chat.data.remote.dto.PeerTypingFrame
import com.zalreria.chat.data.remote.dto.PreKeyDto
import com.zalreria.chat.data.remote.dto.PresenceFrame
import com.zalreria.chat.data.remote.dto.PutKeysRequest
import com.zalreria.chat.data.remote.dto.ReadFrame
import com.zalreria.chat.data.remote.dto.RecallFrame
import com.zalreria.chat.data.remote.dto.RecalledFrame
import com.zalreria.chat.data.remote.dto.ReplyPreviewDto
import com.zalreria.chat.data.remote.dto.SendFrame
import com.zalreria.chat.data.remote.dto.ServerFrame
import com.zalreria.chat.data.remote.dto.StateFrame
import com.zalreria.chat.data.remote.dto.TokenPair
import com.zalreria.chat.data.remote.dto.TypingFrame
import com.zalreria.chat.data.remote.dto.UserDto
import com.zalreria.chat.data.remote.dto.appJson
import com.zalreria.chat.data.repository.BuiltinStickers
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.path
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Who made an authenticated call: user id and login session. */
internal data class Caller(val id: Long, val sid: String)

internal val CallerKey = AttributeKey<Caller>("caller")

/** A refusal: HTTP status plus an error code that ui/ErrorMessages.kt knows. */
internal class Fail(val status: HttpStatusCode, val code: String) : Exception(code)

internal fun fail(status: HttpStatusCode, code: String): Nothing = throw Fail(status, code)

internal fun bad(code: String): Nothing = fail(HttpStatusCode.BadRequest, code)

internal class User(val id: Long, val username: String, val password: String) {
    var displayName = username
    var avatar: ByteArray? = null
    var avatarVersion: String? = null
    var lastSeenAt: Long? = null
    fun dto() = UserDto(id, username, displayName, avatarVersion)
}

/** A conversation: `normal` and `secret` have two members, `group` has a title and an owner. */
internal class Conv(val id: Long, val type: String, val members: MutableSet<Long>, val createdAt: Long) {
    var endedAt: Long? = null
    /** Members who deleted this (secret) conversation: it is off their list, and gone for them. */
    val deletedBy = mutableSetOf<Long>()
    /** Listed for [me] and found by id: a member who has not deleted it. */
    fun listedFor(me: Long) = me in members && me !in deletedBy
    val muted = mutableSetOf<Long>()
    /** Read cursor (clientId) per member. */
    val reads = mutableMapOf<Long, String>()
    val messages = mutableListOf<Msg>()
    var title = ""
    var ownerId = 0L
    var avatar: ByteArray? = null
    var avatarVersion: String? = null
}

internal class Msg(
    val clientId: String, val conv: Conv, val senderId: Long, val sentAt: Long, val kind: String,
    val text: String?, val mediaId: Long?, val replyToId: String?, val durationMs: Long?, val stickerId: String?,
) {
    var recalledAt: Long? = null
    val deletedFor = mutableSetOf<Long>()
}

internal class Media(val id: Long, val convId: Long, val uploader: Long, val type: String, val bytes: ByteArray, val durationMs: Long?)

internal class Pack(val id: String, val ownerId: Long, var title: String) {
    val stickers = mutableListOf<String>()
    val installed = mutableSetOf<Long>()
}

internal class Sticker(val id: String, val packId: String?, val ownerId: Long, val width: Int, val height: Int, val bytes: ByteArray)

internal class Keys(var bundle: PutKeysRequest, val preKeys: ArrayDeque<PreKeyDto> = ArrayDeque())

private class Session(val userId: Long, var refreshToken: String)

/** One open socket; frames for it go through [out], written by its own coroutine. */
private class Conn(val userId: Long, val sid: String, val groups: Boolean, var foreground: Boolean, val session: DefaultWebSocketServerSession) {
    val out = Channel<ServerFrame>(Channel.UNLIMITED)
}

class ChatBackend(port: Int = 0, versionJson: String? = null) : AutoCloseable {
    private val requestedPort = port

    /** Body of GET /downloads/version.json; null answers 404. */
    @Volatile
    var versionJson: String? = versionJson

    /** Lifetime of access tokens issued from now on; 0 makes them expire at once. */
    @Volatile
    var accessTtlMillis: Long = 15 * 60_000L

    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"
    private var server: EmbeddedServer<*, *>? = null

    private val lock = Any()
    internal val users = mutableMapOf<Long, User>()
    internal val convs = mutableMapOf<Long, Conv>()
    internal val msgs = mutableMapOf<String, Msg>()
    internal val media = mutableMapOf<Long, Media>()
    internal val packs = mutableMapOf<String, Pack>()
    internal val stickers = mutableMapOf<String, Sticker>()
    internal val favorites = mutableMapOf<Long, MutableList<String>>()
    internal val keys = mutableMapOf<Long, Keys>()
    private val sessions = mutableMapOf<String, Session>()
    private val conns = mutableListOf<Conn>()
    /** sentAt of every accepted send, by clientId, so a resend gets the first ack again. */
    private val acks = mutableMapOf<String, Long>()
    /** Secret envelopes per recipient, kept until the recipient sends `delivered`. */
    private val pending = mutableMapOf<Long, LinkedHashMap<String, MessageFrame>>()
    private var nextId = 1L

    private val random = SecureRandom()
    private val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "HmacSHA256")
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun start(): ChatBackend {
        val s = embeddedServer(CIO, port = requestedPort, host = "127.0.0.1") { module() }.start(wait = false)
        server = s
        port = runBlocking { s.engine.resolvedConnectors().first().port }
        return this
    }

    override fun close() {
        server?.stop(100, 1000)
        server = null
    }

    internal fun <T> locked(block: () -> T): T = synchronized(lock, block)

    internal fun now() = System.currentTimeMillis()

    internal fun newId() = nextId++

    internal fun randomToken(bytes: Int = 32): String = b64.encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun Application.module() {
        install(ContentNegotiation) { json(appJson) }
        install(WebSockets)
        // Every path but these needs a valid access token; otherwise 401 so the client refreshes.
        val open = setOf("/auth/register", "/auth/login", "/auth/refresh", "/downloads/version.json")
        intercept(ApplicationCallPipeline.Plugins) {
            if (call.request.path() in open) return@intercept
            val caller = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let(::verify)
            if (caller == null) {
                call.respondFail(Fail(HttpStatusCode.Unauthorized, "unauthorized"))
                finish()
            } else call.attributes.put(CallerKey, caller)
        }
        routing {
            routes(this@ChatBackend)
            webSocket("/ws") { socket(this) }
        }
    }

    // ---- tokens ----------------------------------------------------------------------------

    private fun sign(data: String) =
        b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))

    /** A new pair for [sid] (a new session when not known); the refresh token is rotated. */
    internal fun issue(userId: Long, sid: String = randomToken(12)): TokenPair = locked {
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = buildJsonObject {
            put("sub", userId.toString())
            put("sid", sid)
            put("exp", (now() + accessTtlMillis) / 1000)
        }
        val body = b64.encodeToString(claims.toString().toByteArray())
        val refresh = randomToken()
        sessions[sid] = Session(userId, refresh)
        TokenPair("$head.$body.${sign("$head.$body")}", refresh)
    }

    /** The caller of a signed, unexpired access token whose session is still open. */
    private fun verify(token: String): Caller? {
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { appJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (now() / 1000 >= exp) return null
        val userId = claims["sub"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
        val sid = claims["sid"]?.jsonPrimitive?.content ?: return null
        return locked { sessions[sid]?.takeIf { it.userId == userId }?.let { Caller(userId, sid) } }
    }

    internal fun refresh(refreshToken: String): TokenPair {
        val (sid, session) = locked { sessions.entries.firstOrNull { it.value.refreshToken == refreshToken }?.toPair() }
            ?: fail(HttpStatusCode.Unauthorized, "invalid_refresh_token")
        return issue(session.userId, sid)
    }

    /** Ends a login session: its tokens stop working and its sockets close with `session_ended`. */
    internal fun logout(sid: String) = locked {
        sessions.remove(sid)
        conns.filter { it.sid == sid }.forEach { c ->
            c.session.launch { c.session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "session_ended")) }
        }
    }

    // ---- DTOs (call under the lock) --------------------------------------------------------

    private fun sender(m: Msg) = if (m.conv.type == "group") users[m.senderId]?.dto() else null

    private fun replyPreview(m: Msg) = m.replyToId?.let { msgs[it] }?.let { r ->
        ReplyPreviewDto(r.clientId, r.senderId, r.kind, r.text.takeIf { r.recalledAt == null }, r.recalledAt != null, sender(r))
    }

    internal fun messageDto(m: Msg): MessageDto = m.recalledAt?.let { MessageDto(m.clientId, m.conv.id, m.senderId, m.sentAt, m.kind, recalledAt = it, sender = sender(m)) }
        ?: MessageDto(m.clientId, m.conv.id, m.senderId, m.sentAt, m.kind, m.text, m.mediaId, m.replyToId, m.durationMs, null, replyPreview(m), m.stickerId, sender(m))

    private fun messageFrame(m: Msg) =
        MessageFrame(m.clientId, m.conv.id, m.senderId, m.sentAt, m.kind, m.text, m.mediaId, m.replyToId, m.durationMs, replyPreview(m), m.stickerId, sender = sender(m))

    internal fun groupDto(c: Conv) = GroupDto(c.id, c.title, c.ownerId, c.avatarVersion, c.createdAt, c.endedAt, c.members.mapNotNull { users[it]?.dto() })

    internal fun conversationDto(c: Conv, me: Long): ConversationDto {
        val peer = if (c.type == "group") null else users[c.members.first { it != me }]
        val cursor = c.reads[me]?.let { id -> c.messages.indexOfFirst { it.clientId == id } } ?: -1
        val unread = c.messages.withIndex().count { (i, m) -> i > cursor && m.senderId != me && me !in m.deletedFor && m.recalledAt == null }
        val online = peer != null && online(peer.id)
        return ConversationDto(
            c.id, c.type, peer?.dto(), me in c.muted, peer?.let { c.reads[it.id] },
            c.messages.lastOrNull { me !in it.deletedFor }?.let(::messageDto), unread.toLong(), c.createdAt,
            online, peer?.lastSeenAt?.takeIf { !online }, c.endedAt,
            if (c.type == "group") GroupSummaryDto(c.title, c.ownerId, c.avatarVersion, c.members.size) else null,
        )
    }

    // ---- socket ----------------------------------------------------------------------------

    /** Queues [frame] for every open socket of [userId]. */
    internal fun push(userId: Long, frame: ServerFrame) = conns.filter { it.userId == userId }.forEach { it.out.trySend(frame) }

    internal fun pushAll(c: Conv, frame: ServerFrame, except: Long? = null) = c.members.filter { it != except }.forEach { push(it, frame) }

    /** Online while at least one foreground socket is open. */
    private fun online(userId: Long) = conns.any { it.userId == userId && it.foreground }

    /** Runs [change] and tells everyone sharing a conversation with [userId] if that flipped the presence. */
    private fun presence(userId: Long, change: () -> Unit) {
        val was = online(userId)
        change()
        val isOnline = online(userId)
        if (was == isOnline) return
        val user = users[userId] ?: return
        if (!isOnline) user.lastSeenAt = now()
        val frame = PresenceFrame(userId, isOnline, user.lastSeenAt.takeIf { !isOnline })
        convs.values.filter { userId in it.members }.flatMap { it.members }.toSet().minus(userId).forEach { push(it, frame) }
    }

    private suspend fun socket(session: DefaultWebSocketServerSession) {
        val caller = session.call.attributes[CallerKey]
        val groups = session.call.request.headers["X-Chat-Capabilities"]?.contains("groups-v1") == true
        val conn = Conn(caller.id, caller.sid, groups, session.call.request.queryParameters["background"] != "1", session)
        locked {
            presence(conn.userId) { conns += conn }
            // Undelivered secret envelopes go out again on every connect.
            pending[conn.userId]?.values?.forEach { conn.out.trySend(it) }
        }
        val writer = session.launch {
            for (f in conn.out) session.send(Frame.Text(appJson.encodeToString(ServerFrame.serializer(), f)))
        }
        try {
            for (frame in session.incoming) {
                val text = (frame as? Frame.Text)?.readText() ?: continue
                val cf = try {
                    appJson.decodeFromString(ClientFrame.serializer(), text)
                } catch (e: IllegalArgumentException) {
                    continue
                }
                locked {
                    try {
                        onFrame(conn, cf)
                    } catch (f: Fail) {
                        conn.out.trySend(ErrorFrame((cf as? SendFrame)?.clientId, f.code, f.code))
                    }
                }
            }
        } finally {
            locked { presence(conn.userId) { conns -= conn } }
            writer.cancel()
        }
    }

    private fun onFrame(c: Conn, f: ClientFrame) {
        val me = c.userId
        when (f) {
            is SendFrame -> send(c, f)
            is RecallFrame -> recall(c, f)
            is ReadFrame -> {
                val conv = convs[f.conversationId]?.takeIf { me in it.members } ?: return
                val index = { id: String? -> conv.messages.indexOfFirst { it.clientId == id } }
                val current = conv.reads[me]
                if (current == f.clientId || (current != null && index(f.clientId) < index(current))) return
                conv.reads[me] = f.clientId
                pushAll(conv, PeerReadFrame(conv.id, f.clientId, me), except = me)
            }
            is TypingFrame -> convs[f.conversationId]?.takeIf { me in it.members }
                ?.let { pushAll(it, PeerTypingFrame(it.id, me), except = me) }
            is DeliveredFrame -> pending[me]?.remove(f.clientId)
            is StateFrame -> presence(me) { c.foreground = f.foreground }
        }
    }

    private fun send(c: Conn, f: SendFrame) {
        val me = c.userId
        acks[f.clientId]?.let {
            c.out.trySend(AckFrame(f.clientId, it))
            return
        }
        val conv = convs[f.conversationId]?.takeIf { me in it.members } ?: fail(HttpStatusCode.Forbidden, "not_a_member")
        if (conv.type == "group" && !c.groups) bad("groups_not_supported")
        if (conv.endedAt != null) bad(if (conv.type == "group") "group_dissolved" else "conversation_ended")
        val sentAt = now()
        if (conv.type == "secret") {
            val to = conv.members.first { it != me }
            if (f.recipientId != to || f.envelopeType == null || f.ciphertext == null) bad("invalid_text")
            val frame = MessageFrame(f.clientId, conv.id, me, sentAt, recipientId = to, envelopeType = f.envelopeType, ciphertext = f.ciphertext)
            pending.getOrPut(to) { LinkedHashMap() }[f.clientId] = frame
            push(to, frame)
        } else {
            val upload = f.mediaId?.let { media[it] }?.takeIf { it.convId == conv.id && it.uploader == me }
            when (f.kind) {
                "text" -> if (f.text.isNullOrBlank() || f.text.length > 4000) bad("invalid_text")
                "image" -> if (upload?.type != "image/jpeg") bad("invalid_media")
                "voice" -> if (upload?.type != "audio/mp4") bad("invalid_media")
                // Its own table, or the built-in set that the app ships.
                "sticker" -> if (f.stickerId == null || (f.stickerId !in stickers && !BuiltinStickers.has(f.stickerId))) fail(HttpStatusCode.NotFound, "sticker_not_found")
                else -> bad("invalid_text")
            }
            if (f.replyToId != null && msgs[f.replyToId]?.conv != conv) fail(HttpStatusCode.NotFound, "message_not_found")
            val m = Msg(
                f.clientId, conv, me, sentAt, f.kind!!, f.text.takeIf { f.kind == "text" }, upload?.id, f.replyToId,
                upload?.durationMs, f.stickerId.takeIf { f.kind == "sticker" },
            )
            conv.messages += m
            msgs[m.clientId] = m
            // The durationMs of a voice note comes from its upload; the sender is only named in groups.
            pushAll(conv, messageFrame(m), except = me)
        }
        acks[f.clientId] = sentAt
        c.out.trySend(AckFrame(f.clientId, sentAt))
    }

    private fun recall(c: Conn, f: RecallFrame) {
        val m = msgs[f.clientId]?.takeIf { c.userId in it.conv.members && c.userId !in it.deletedFor } ?: bad("message_not_found")
        if (m.senderId != c.userId) bad("not_your_message")
        if (m.conv.type == "group" && !c.groups) bad("groups_not_supported")
        if (m.conv.endedAt != null) bad("group_dissolved")
        val at = m.recalledAt ?: now().also {
            if (it - m.sentAt > 120_000) bad("recall_expired")
            m.recalledAt = it
        }
        // To every member, the sender too: its recall() waits for this frame.
        pushAll(m.conv, RecalledFrame(m.conv.id, m.clientId, at))
    }

    /** Drops queued secret envelopes of an ended conversation. */
    internal fun dropPending(convId: Long) = pending.values.forEach { q -> q.values.removeIf { it.conversationId == convId } }
}

/**
 * Starts the replacement and keeps it running. Settings: port (`-Dchat.stub.port` or the first
 * argument, default 8080) and the version.json file (`-Dchat.stub.versionFile` or the second
 * argument, none = 404).
 */
fun main(args: Array<String>) {
    val port = (System.getProperty("chat.stub.port") ?: args.getOrNull(0))?.toInt() ?: 8080
    val versionFile = System.getProperty("chat.stub.versionFile") ?: args.getOrNull(1)
    val backend = ChatBackend(port, versionFile?.let { File(it).readText() }).start()
    Runtime.getRuntime().addShutdownHook(Thread { backend.close() })
    println("Chat backend replacement listening on ${backend.baseUrl}")
    Thread.currentThread().join()
}
