/*
 * Immutable snapshot of the user search screen: the last query that succeeded, its results, the
 * loading flag and a failure text.
 */
package com.zalreria.chat.ui.search

import com.zalreria.chat.data.model.User

/**
 * [query] is written only when a search succeeds, so [results] always belong to it; the text in
 * the search field lives in the screen.
 */
data class UserSearchState(
    val query: String = "",
    val results: List<User> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
