/*
 * Immutable update-check snapshot; defaults describe idle with nothing found.
 */
package com.zalreria.chat.update

data class UpdateState(
    val checking: Boolean = false,
    val available: AppVersion? = null,
    val prompt: AppVersion? = null,
    val notice: String? = null,
)
