/*
 * Holds a single Long mediaId that kotlinx.serialization can encode and decode.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploaded(val mediaId: Long)
