/*
 * Serializable payload that wraps one title string and no other field.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class StickerPackTitleRequest(val title: String)
