/*
 * Invokes the stored onOpenUser callback with the sender it was built with.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.model.User

internal class OpenSenderAction(
    private val onOpenUser: (User) -> Unit,
    private val sender: User,
) : () -> Unit {
    override fun invoke() {
        onOpenUser(sender)
    }
}
