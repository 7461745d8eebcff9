/*
 * Immutable UI state for group details, where loading starts true and muted stays null until a
 * value is set.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.GroupInfo

data class GroupDetailsState(
    val info: GroupInfo? = null,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val left: Boolean = false,
    val muted: Boolean? = null,
    val savingMute: Boolean = false,
    val avatarBusy: Boolean = false,
)
