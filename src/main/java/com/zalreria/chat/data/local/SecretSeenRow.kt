/*
 * Names one message by clientId within a conversation and carries no other data.
 */
package com.zalreria.chat.data.local

data class SecretSeenRow(val clientId: String, val conversationId: Long)
