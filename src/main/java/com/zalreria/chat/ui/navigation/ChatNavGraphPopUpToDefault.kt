/*
 * Stateless singleton function object that can be passed as a popUpTo block where no options are
 * needed.
 */
package com.zalreria.chat.ui.navigation

import androidx.navigation.PopUpToBuilder

// Default popUpTo options: leaves the builder unchanged.
object ChatNavGraphPopUpToDefault : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
    }
}
