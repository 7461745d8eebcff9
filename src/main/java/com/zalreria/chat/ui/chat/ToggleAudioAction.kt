/*
 * Plays or pauses a message's voice clip after cancelling any recording in progress. Secret-chat
 * clips with no local file are fetched in a coroutine. All other clips toggle at once.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.runtime.MutableState
import com.zalreria.chat.media.AudioPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleAudioAction(
    private val composer: ChatComposerState,
    private val viewModel: ChatViewModel,
    private val item: ChatItem,
    private val scope: CoroutineScope,
    private val player: AudioPlayer,
    private val mediaError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cancelled first so that a recording in progress is stopped before playback changes.
        composer.cancelRecording()
        // 密聊语音只能先解密下载（本地优先）
        if (viewModel.secret && item.localMediaPath == null) {
            // The secret file lookup and the toggle both run inside scope.launch, and the clip is
            // passed with a null media id.
            scope.launch {
                try {
                    player.toggle(
                        item.clientId,
                        null,
                        viewModel.secretMediaFile(item.clientId),
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling scope still cancels this coroutine instead of
                    // being reported as a download failure.
                    throw e
                } catch (e: Exception) {
                    mediaError.value = "语音下载失败，请检查网络连接"
                }
            }
        } else {
            // Runs at once with both the media id and the local path, which may be null.
            player.toggle(item.clientId, item.mediaId, item.localMediaPath)
        }
    }
}
