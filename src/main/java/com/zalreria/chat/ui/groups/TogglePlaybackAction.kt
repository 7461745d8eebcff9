/*
 * Toggles audio playback of a chat item's media. It first cancels any recording in the composer.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.media.AudioPlayer
import com.zalreria.chat.ui.chat.ChatComposerState
import com.zalreria.chat.ui.chat.ChatItem

internal class TogglePlaybackAction(
    private val composer: ChatComposerState,
    private val player: AudioPlayer,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        composer.cancelRecording()
        // The player receives client id, media id and local path together.
        player.toggle(item.clientId, item.mediaId, item.localMediaPath)
    }
}
