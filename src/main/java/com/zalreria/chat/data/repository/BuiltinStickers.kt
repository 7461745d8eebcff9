/*
 * Holds the bundled animated stickers as a fixed, ordered list of hex codepoint codes, and turns
 * each code into a prefixed id, an asset path and its emoji text. The prefix and membership checks
 * let callers tell bundled stickers apart from other ids.
 */
package com.zalreria.chat.data.repository

/**
 * 应用内置开源贴纸包：Google Noto Emoji 的动画表情（CC BY 4.0）。
 */
object BuiltinStickers {
    /** 素材协议（Service 页 / 设置露出）。 */
    const val CREDIT = "Google · CC BY 4.0"

    /** 贴纸包标题（资产 + 贴纸页统一）。 */
    const val TITLE = "Noto 动画表情"

    /** 表情名 code（十六进制 codepoint，'_'=组合码点）——顺序即排序。 */
    private val CODES = listOf(
        "1f602", "1f923", "1f62d", "1f60d", "1f970", "1f618", "1f60a",
        "1f601", "1f605", "1f609", "1f60e", "1f914", "1f644",
        "1f60f", "1f631", "1f97a", "1f972", "1f973", "1f929",
        "1f92a", "1f971", "1f634", "1f621", "1f92f", "1f976",
        "1f922", "1fae0", "1f917", "1f92d", "1f62c", "1f633", "1f614",
        "1f44d", "1f44f", "1f64f", "1f4aa", "1f44b", "270c_fe0f",
        "2764_fe0f", "1f494", "1f389", "1f525", "1f4af", "2728", "1f382",
        "1f648", "1f47b", "1f480",
    )

    /** 贴纸 id 顺序（id = noto/<code>）。 */
    val ids: List<String> = CODES.map { "$PREFIX$it" }

    /**
     * Built once from ids so that has() is a constant-time lookup.
     */
    private val idSet = ids.toSet()

    /**
     * This only checks the prefix, so an id with the prefix that is not in the list still returns
     * true.
     */
    fun isBuiltin(id: String) = id.startsWith(PREFIX)

    fun has(id: String) = id in idSet

    /** assets 内贴纸路径。 */
    fun assetPath(id: String) = "stickers/$id.json"

    /** id → 表情字符：noto/1f602 → 😂，组合码点逐段映射。 */
    fun emoji(id: String): String = id.removePrefix(PREFIX)
        .split('_')
        .joinToString("") { String(Character.toChars(it.toInt(16))) }

    /**
     * This is a const, so its value is inlined at compile time, and ids and idSet built above
     * already see it.
     */
    private const val PREFIX = "noto/"
}
