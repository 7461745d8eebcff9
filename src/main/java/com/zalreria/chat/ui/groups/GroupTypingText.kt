/*
 * Builds the typing indicator text, or null when no one is typing.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.User

/**
 * 群聊输入指示文案:1 人「X正在输入…」、2 人「A、B正在输入…」、≥3 人「A等 3 人正在输入…」。
 * 找不到成员资料的输入者显示为「群成员」。
 */
fun groupTypingText(members: List<User>, typers: Set<Long>): String? {
    if (typers.isEmpty()) return null
    // Names follow the set's iteration order, and unmatched ids use the fallback label, so three
    // typers give the first name plus "3".
    val names = typers.map { id -> members.firstOrNull { it.id == id }?.displayName ?: "群成员" }
    return when {
        names.size == 1 -> "${names[0]}正在输入…"
        names.size == 2 -> "${names.joinToString("、")}正在输入…"
        else -> "${names.first()}等 ${names.size} 人正在输入…"
    }
}
