/*
 * JSON request body holding a username and password, serialized with kotlinx.serialization.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(val username: String, val password: String)
