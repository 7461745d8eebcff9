package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server frame: someone read up to clientId. */
@Serializable
@SerialName("read")
data class PeerReadFrame(
    val conversationId: Long,
    val clientId: String,
    val userId: Long,
) : ServerFrame
