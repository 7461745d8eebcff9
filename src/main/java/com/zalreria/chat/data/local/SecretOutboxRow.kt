/*
 * Holds one queued outgoing envelope; a new row starts unattempted, retryable and without sentAt.
 */
package com.zalreria.chat.data.local

data class SecretOutboxRow(val clientId: String, val conversationId: Long, val recipientId: Long, val envelopeType: String, val ciphertext: String, val attempted: Boolean = false, val retry: Boolean = true, val sentAt: Long? = null)
