/*
 * Serializable request body that carries the new title when renaming a group.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RenameGroupRequest(val title: String)
