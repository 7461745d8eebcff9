/*
 * Serializable body carrying one sticker id, encoded under the key stickerId.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteStickerRequest(
    val stickerId: String,
)
