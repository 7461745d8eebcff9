/*
 * Opens the image viewer for a message, stopping audio playback first.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.MutableState
import com.zalreria.chat.media.AudioPlayer

internal class ViewImageAction(
    private val player: AudioPlayer,
    private val item: ChatItem,
    private val viewedImage: MutableState<Pair<String, Any>?>,
) : (Any) -> Unit {
    override fun invoke(viewData: Any) {
        player.stop()
        // Pairs the message's client id with whatever view data the caller passed in.
        viewedImage.value = item.clientId to viewData
    }
}
