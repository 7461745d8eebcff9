/*
 * Only marks the item as awaiting delete confirmation; nothing is deleted here.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.MutableState

internal class DeleteAction(
    private val item: ChatItem,
    private val confirmDelete: MutableState<ChatItem?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = item
    }
}
