/*
 * Immutable value linking a conversation and user to one message clientId, compared by value.
 */
package com.zalreria.chat.data.model

data class ReadReceipt(val conversationId: Long, val userId: Long, val clientId: String)
