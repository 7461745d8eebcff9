package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

// ---- Frames: Server -> Client ----

@Serializable
sealed interface ServerFrame
