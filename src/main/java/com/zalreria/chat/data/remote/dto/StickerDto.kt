/*
 * Serializable sticker descriptor with pixel size; packId defaults to null, so decoded input may
 * omit it.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class StickerDto(val id: String, val packId: String? = null, val width: Int, val height: Int)
