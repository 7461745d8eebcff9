/*
 * Turns failures into Chinese user-facing text. errorReason maps a server error code to a reason.
 * A "network" code and HTTP 5xx codes are checked before the table lookup. failureReason picks a
 * reason by exception type, and failureMessage joins an action name with that reason.
 */
package com.zalreria.chat.ui

import com.zalreria.chat.data.remote.ApiException
import java.io.IOException

/**
 * Several codes share one text: both invalid media codes, all three quota codes, and both
 * session-expiry codes. So callers cannot tell those codes apart from the message alone.
 */
private val ERROR_REASONS = mapOf(
    "invalid_credentials" to "用户名或密码错误",
    "username_taken" to "该用户名已被注册",
    "invalid_username" to "用户名需为 3–20 位字母、数字或下划线",
    "invalid_password" to "密码长度不符合要求",
    "invalid_display_name" to "昵称需为 1–32 个字，且不能包含换行",
    "media_too_large" to "文件不能超过 10 MB",
    "unsupported_media_type" to "不支持该文件格式",
    "invalid_media" to "文件内容无效",
    "invalid_duration" to "文件内容无效",
    "invalid_text" to "消息不能为空，且不能超过 4000 字",
    "recall_expired" to "消息发送已超过 2 分钟",
    "not_your_message" to "只能撤回自己发送的消息",
    "message_not_found" to "该消息不存在",
    "message_deleted" to "该消息已删除",
    "sticker_not_found" to "该表情已删除",
    "sticker_pack_not_found" to "该表情包已删除",
    "not_pack_owner" to "只有创建者可以修改该表情包",
    "invalid_title" to "标题需为 1–32 个字，且不能包含换行",
    "too_many_sticker_packs" to "数量已达上限",
    "too_many_stickers" to "数量已达上限",
    "too_many_favorites" to "数量已达上限",
    "peer_keys_missing" to "对方的 App 版本过旧",
    "keys_not_found" to "对方尚未启用加密聊天",
    "conversation_ended" to "该加密聊天已结束",
    "user_not_found" to "该用户不存在",
    "invalid_peer" to "不能与自己聊天",
    "conversation_not_found" to "该聊天不存在",
    "not_a_member" to "该聊天不存在",
    "unauthorized" to "登录已失效，请重新登录",
    "invalid_refresh_token" to "登录已失效，请重新登录",
    "internal_error" to "服务器出现错误，请稍后重试",
    "invalid_group_title" to "群名需为 1–32 个字，且不能包含换行",
    "invalid_group_members" to "所选群成员无效，请重新选择",
    "group_not_found" to "该群不存在或你已不是群成员",
    "group_owner_required" to "此操作需要群主权限",
    "group_owner_cannot_leave" to "群主需先解散群",
    "group_full" to "群成员已达 100 人上限",
    "group_dissolved" to "该群已解散",
    "groups_not_supported" to "请重新连接后重试",
)

private const val NETWORK_REASON = "请检查网络连接"
private const val SERVER_REASON = "服务器出现错误，请稍后重试"
private const val UNKNOWN_REASON = "请稍后重试"

/**
 * Localized explanation for an error [code]: the network sentinel, HTTP 5xx
 * statuses and known API codes; anything else gets a generic retry hint.
 */
fun errorReason(code: String?): String = when {
    // This check comes first, so "network" never reaches the table; a null code also passes
    // through this check safely.
    code == "network" -> NETWORK_REASON
    // The null-safe call yields null for a null code, and null == true is false. Example:
    // "http_503" gives SERVER_REASON, while "http_404" falls through to the table and then to
    // UNKNOWN_REASON.
    code?.startsWith("http_5") == true -> SERVER_REASON
    else -> ERROR_REASONS[code] ?: UNKNOWN_REASON
}

/** Message of the form "<action>失败，<reason>". */
fun Throwable.failureMessage(action: String): String = "${action}失败，${failureReason()}"

/** The same message for callers that pass the failure as an argument. */
@JvmName("failureMessageOf")
fun failureMessage(error: Throwable, action: String): String = error.failureMessage(action)

/**
 * An ApiException reason comes from its code. Any other IOException counts as a network failure,
 * and every other throwable gets the generic retry hint.
 */
fun Throwable.failureReason(): String = when (this) {
    is ApiException -> errorReason(code)
    is IOException -> NETWORK_REASON
    else -> UNKNOWN_REASON
}
