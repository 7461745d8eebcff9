/*
 * Server error frame, serialized under the name "error" as a ServerFrame; clientId may be absent.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("error")
data class ErrorFrame(
    val clientId: String? = null,
    val error: String,
    val message: String,
) : ServerFrame
