/*
 * Serializable request body carrying a list of pre-keys to add.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddPreKeysRequest(val preKeys: List<PreKeyDto>)
