/*
 * Suspend callback that tells the container's background receiving component that the conversation
 * with a fixed id was opened.
 */
package com.zalreria.chat.ui.navigation

import com.zalreria.chat.di.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class ConversationOpenedById(
    private val container: AppContainer,
    private val id: Long,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The id is fixed at construction, so every call reports the same conversation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        container.backgroundReceiving.onConversationOpened(id)
    }
}
