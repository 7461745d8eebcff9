/*
 * Immutable value linking a conversation's message clientId to its recalledAt number.
 */
package com.zalreria.chat.data.model

data class Recall(val conversationId: Long, val clientId: String, val recalledAt: Long)
