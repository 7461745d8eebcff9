/*
 * Serializable navigation route whose nullable groupId defaults to null when omitted.
 */
package com.zalreria.chat.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class MemberPickerRoute(val groupId: Long? = null)
