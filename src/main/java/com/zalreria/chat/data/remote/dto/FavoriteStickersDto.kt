/*
 * Serializable wrapper for a list of sticker id strings, which may be empty.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteStickersDto(
    val stickerIds: List<String>,
)
