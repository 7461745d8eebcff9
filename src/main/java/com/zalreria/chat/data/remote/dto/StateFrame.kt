/*
 * Client frame reporting whether the app is in the foreground, encoded polymorphically under the
 * serial name state.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("state")
data class StateFrame(val foreground: Boolean) : ClientFrame
