package com.zalreria.chat.data.repository

/** A secret chat failure together with what it was doing. */
data class SecretFailure(
    val action: String,
    val cause: Throwable,
)
