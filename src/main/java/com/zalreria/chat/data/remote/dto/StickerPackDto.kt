/*
 * Serializable sticker pack record with its owner, sticker strings and an added flag.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class StickerPackDto(
    val id: String,
    val title: String,
    val owner: UserDto,
    val stickers: List<String>,
    val added: Boolean,
)
