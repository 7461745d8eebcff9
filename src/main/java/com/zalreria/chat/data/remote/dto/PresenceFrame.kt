package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Presence change for a [userId]. */
@Serializable
@SerialName("presence")
data class PresenceFrame(
    val userId: Long,
    val online: Boolean,
    val lastSeenAt: Long? = null,
) : ServerFrame
