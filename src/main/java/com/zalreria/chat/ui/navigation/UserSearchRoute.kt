/*
 * Declares a serializable data object with no properties, so serializing it carries no data.
 */
package com.zalreria.chat.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object UserSearchRoute
