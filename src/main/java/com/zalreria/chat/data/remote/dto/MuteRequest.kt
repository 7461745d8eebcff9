/*
 * Holds a single muted flag that kotlinx.serialization encodes under the field name muted.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MuteRequest(val muted: Boolean)
