/*
 * Builds the message actions fresh on each call, using the time of that call.
 */
package com.zalreria.chat.ui.chat

internal class MessageActionsProvider(private val item: ChatItem) : () -> MessageActions {
    override fun invoke(): MessageActions = messageActions(item, System.currentTimeMillis())
}
