package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

// ---- WS 帧 ----
@Serializable
sealed interface ClientFrame
