/*
 * Provides a stateless singleton function object usable wherever a popUpTo configuration block is
 * expected.
 */
package com.zalreria.chat.ui.navigation

import androidx.navigation.PopUpToBuilder

// Default popUpTo options: leaves the builder unchanged.
object OpenChatPopUpToDefault : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
    }
}
