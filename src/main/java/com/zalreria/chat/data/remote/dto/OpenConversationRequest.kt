/*
 * Serializable data holding a peer id and a type string.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenConversationRequest(val peerId: Long, val type: String)
