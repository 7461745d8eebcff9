/*
 * Groups sticker strings under an owner user, flagged as added and mine.
 */
package com.zalreria.chat.data.model

data class StickerPack(
    val id: String,
    val title: String,
    val owner: User,
    val stickers: List<String>,
    val added: Boolean,
    val mine: Boolean,
)
