/*
 * Immutable snapshot of the profile screen: the loaded user, one busy flag per action, and
 * optional error or message texts, all defaulting to an idle, empty screen.
 */
package com.zalreria.chat.ui.profile

import com.zalreria.chat.data.model.User

data class ProfileState(
    val profile: User? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val loggingOut: Boolean = false,
    val editingName: Boolean = false,
    val savingName: Boolean = false,
    val nameError: String? = null,
    val uploadingAvatar: Boolean = false,
    val deletingAvatar: Boolean = false,
    val message: String? = null,
)
