/*
 * Server frame reporting that the message with this conversationId and clientId was recalled at
 * recalledAt.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("recall")
data class RecalledFrame(
    val conversationId: Long,
    val clientId: String,
    val recalledAt: Long,
) : ServerFrame
