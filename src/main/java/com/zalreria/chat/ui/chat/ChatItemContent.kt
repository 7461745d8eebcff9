/*
 * Renders one row of the chat's lazy list: it looks up the item by index, derives playing and
 * loading flags from the shared playback state, and passes MessageBubble callbacks built from the
 * constructor's fields. Toggling playback first runs finishRecording, and opening an image stops
 * the player before setting the viewed image.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import coil3.ImageLoader

import com.zalreria.chat.data.repository.MediaRepository
import com.zalreria.chat.media.AudioPlayer
import com.zalreria.chat.media.AudioRecorder

private class ChatItemContent(
    private val items: List<ChatItem>,
    private val imageLoader: ImageLoader,
    private val mediaRepository: MediaRepository,
    private val recorder: AudioRecorder,
    private val viewModel: ChatViewModel,
    private val player: AudioPlayer,
    private val playback: State<PlaybackState>,
    private val recording: MutableState<Boolean>,
    private val canceling: MutableState<Boolean>,
    private val mediaError: MutableState<String?>,
    private val viewedImage: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val playbackValue = playback.value
        val mediaUrl = remember(mediaRepository) { mediaRepository::url }
        // The flags hold only when the playback key equals this row's clientId; with key "a"
        // playing, only the row whose clientId is "a" shows as playing.
        val isPlaying = playbackValue.key == item.clientId && playbackValue.playing
        val isLoading = playbackValue.key == item.clientId && playbackValue.loading
        // Keyed on item, so a new item at this index gets a lambda capturing its own ids.
        val togglePlayback = remember(recorder, viewModel, player, item) {
            {
                // Runs on every tap, before player.toggle, with canceled fixed to false.
                finishRecording(
                    recorder = recorder,
                    viewModel = viewModel,
                    recording = recording,
                    canceling = canceling,
                    mediaError = mediaError,
                    canceled = false,
                )
                player.toggle(item.clientId, item.mediaId, item.localMediaPath)
            }
        }
        val retryMedia = remember(viewModel, item) {
            {
                viewModel.retryMedia(item.clientId)
            }
        }
        // Keyed only on player; viewedImage is written through the captured state object, so it
        // needs no key.
        val openImage = remember(player) {
            { image: Any ->
                player.stop()
                viewedImage.value = image
            }
        }

        MessageBubble(
            item = item,
            imageLoader = imageLoader,
            mediaUrl = mediaUrl,
            isPlaying = isPlaying,
            isLoading = isLoading,
            onTogglePlayback = togglePlayback,
            onRetryMedia = retryMedia,
            onOpenImage = openImage,
            modifier = with(scope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) },
        )
    }
}
