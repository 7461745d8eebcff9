/*
 * Marks the given chat item as the one being deleted by writing it into the shared mutable state
 * when invoked.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.runtime.MutableState

import com.zalreria.chat.ui.chat.ChatItem

internal class SetDeletingItemAction(
    private val item: ChatItem,
    private val deleting: MutableState<ChatItem?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = item
    }
}
