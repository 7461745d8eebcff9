/*
 * Serializable wrapper holding a single pre-key count as a Long.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PreKeyCountDto(val count: Long)
