/*
 * Client frame, serialized under the name delivered, carrying only a clientId string.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("delivered")
data class DeliveredFrame(val clientId: String) : ClientFrame
