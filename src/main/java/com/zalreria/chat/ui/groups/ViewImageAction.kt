/*
 * Stops audio playback, then publishes which image is being viewed through a shared mutable state.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.runtime.MutableState

import com.zalreria.chat.media.AudioPlayer
import com.zalreria.chat.ui.chat.ChatItem

internal class ViewImageAction(
    private val player: AudioPlayer,
    private val item: ChatItem,
    private val viewedImageDelegate: MutableState<Pair<String, Any>?>,
) : (Any) -> Unit {
    override fun invoke(model: Any) {
        player.stop()
        // For example, item "c1" with a URL model stores "c1" to that URL.
        viewedImageDelegate.value = item.clientId to model
    }
}
