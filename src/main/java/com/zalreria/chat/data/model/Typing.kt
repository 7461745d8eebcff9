package com.zalreria.chat.data.model

// Someone is typing in a chat.
data class Typing(val conversationId: Long, val userId: Long)
