/*
 * Client frame asking to recall the message that has this clientId.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Uses the same "recall" tag as RecalledFrame, which is a ServerFrame.
 */
@Serializable
@SerialName("recall")
data class RecallFrame(val clientId: String) : ClientFrame
