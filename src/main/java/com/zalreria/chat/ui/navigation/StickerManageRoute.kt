/*
 * Argument-free serializable navigation destination, represented by one object.
 */
package com.zalreria.chat.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object StickerManageRoute
