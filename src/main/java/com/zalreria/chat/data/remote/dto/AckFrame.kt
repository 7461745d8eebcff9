/*
 * Serializable ServerFrame subtype with serial name "ack", holding a clientId string and a Long
 * sentAt.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ack")
data class AckFrame(
    val clientId: String,
    val sentAt: Long,
) : ServerFrame
