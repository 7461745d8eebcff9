package com.zalreria.chat.data.model

/** Presence of a user. */
data class Presence(
    val userId: Long,
    val online: Boolean,
    val lastSeenAt: Long?,
)
