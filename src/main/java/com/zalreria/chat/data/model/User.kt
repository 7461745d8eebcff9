/*
 * Identity record for one user; avatarVersion stays null when the caller omits it.
 */
package com.zalreria.chat.data.model

data class User(
    val id: Long,
    val username: String,
    val displayName: String,
    val avatarVersion: String? = null,
)
