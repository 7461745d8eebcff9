/*
 * Immutable UI state for the member picker, holding the query, search results, selected users and
 * the existing id set, plus progress and error flags.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.User

data class MemberPickerState(
    val title: String = "",
    val query: String = "",
    val results: List<User> = emptyList(),
    val selected: List<User> = emptyList(),
    val existing: Set<Long> = emptySet(),
    val searching: Boolean = false,
    val preparing: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val createdGroupId: Long? = null,
)
