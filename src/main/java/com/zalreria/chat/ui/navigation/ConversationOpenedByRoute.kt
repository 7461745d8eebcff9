/*
 * Suspend callback that tells the container's background receiving component that the conversation
 * named by a ChatRoute was opened.
 */
package com.zalreria.chat.ui.navigation

import com.zalreria.chat.di.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class ConversationOpenedByRoute(
    private val container: AppContainer,
    private val route: ChatRoute,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The id is read from route on each call, not at construction.
        container.backgroundReceiving.onConversationOpened(route.conversationId)
    }
}
