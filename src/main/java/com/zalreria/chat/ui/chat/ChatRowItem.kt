/*
 * Draws the chat list row at a given index, choosing a day chip or a message bubble from the row
 * type. Screen-level state arrives as State and MutableState holders. The read-only holders are
 * read during composition to derive per-row flags. The mutable holders are handed to action
 * objects, which later write the delete-confirmation, media-error and image-viewer state. Lookups
 * and actions are wrapped in remember, keyed on their inputs, so a recomposed row keeps the same
 * objects until one of those inputs changes.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import coil3.ImageLoader
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.repository.MediaRepository
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.media.AudioPlayer
import com.zalreria.chat.media.PlaybackState
import com.zalreria.chat.media.VoiceMediaCache
import kotlinx.coroutines.CoroutineScope

/** Renders one row of the chat list: a day chip or a message bubble. */
class ChatRowItem(
    private val items: List<ChatRow>,
    private val mediaRepository: MediaRepository,
    private val stickers: StickerRepository,
    private val viewModel: ChatViewModel,
    private val composerState: ChatComposerState,
    private val keyboard: SoftwareKeyboardController?,
    private val coroutineScope: CoroutineScope,
    private val clipboard: Clipboard,
    private val addToStickers: (ChatItem) -> Unit,
    private val imageLoader: ImageLoader,
    private val player: AudioPlayer,
    private val newestFirst: List<ChatRow>,
    private val listState: LazyListState,
    private val voiceMedia: VoiceMediaCache,
    // State behind ChatScreen's delegated properties.
    private val peerDelegate: State<User>,
    private val playbackDelegate: State<PlaybackState>,
    private val visibleKeysDelegate: State<Set<String>>,
    private val lifecycleStateDelegate: State<Lifecycle.State>,
    private val snackbar: SnackbarHostState,
    private val confirmDeleteDelegate: MutableState<ChatItem?>,
    private val mediaErrorDelegate: MutableState<String?>,
    private val viewedImageDelegate: MutableState<Pair<String, Any>?>,
) {

    /**
     * Called from a lazy list item's content, which passes its LazyItemScope as the first
     * parameter.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so index must be below items.size.
        val row = items[index]
        when (row) {
            is ChatRow.Day -> DayChip(row.label, with(scope) { Modifier.animateItem() })
            else -> {
                // Any row that is not a Day is cast to Bubble and split into the message and its
                // group position.
                val (item, position) = row as ChatRow.Bubble
                // A bubble that starts a group (FIRST) or stands alone (SINGLE) gets 10 dp above
                // it. Any other position gets 2 dp, which keeps bubbles of one group close
                // together.
                val topPad =
                    if (position == GroupPosition.FIRST || position == GroupPosition.SINGLE) 10.dp else 2.dp
                // Reading .value during composition subscribes this row to the peer state, so a
                // change of display name recomposes it.
                val peerDisplayName = peerDelegate.value.displayName
                val imageUrl =
                    remember(mediaRepository) { MediaUrlReference(mediaRepository) }
                val stickerUrl =
                    remember(stickers) { StickerFileUrlReference(stickers) }
                val openStickerSheet =
                    remember(viewModel.stickerActions) {
                        StickerSheetOpener(
                            viewModel.stickerActions
                        )
                    }
                // Playback state names a single key, so only the row whose clientId equals it can
                // show playing or loading. For example, key "m1" with playing true marks row m1
                // and leaves every other row false.
                val isPlaying = playbackDelegate.value.key == item.clientId &&
                        playbackDelegate.value.playing
                val isLoadingPlay = playbackDelegate.value.key == item.clientId &&
                        playbackDelegate.value.loading
                // A row counts as visible only when its key is in the visible set and the
                // lifecycle is at least STARTED. Once the screen drops to CREATED, every row
                // reports false.
                val isVisible = item.clientId in visibleKeysDelegate.value &&
                        lifecycleStateDelegate.value.isAtLeast(Lifecycle.State.STARTED)
                val actionsProvider = remember(item) { MessageActionsProvider(item) }
                val replyAction =
                    remember(viewModel, item, composerState, keyboard) {
                        ReplyAction(viewModel, item, composerState, keyboard)
                    }
                val itemCopyAction =
                    remember(coroutineScope, clipboard, item) {
                        CopyMessageAction(coroutineScope, clipboard, item, snackbar)
                    }
                val recallAction =
                    remember(viewModel, item) { RecallAction(viewModel, item) }
                val itemConfirmDeleteAction =
                    remember(item) { DeleteAction(item, confirmDeleteDelegate) }
                val itemStickerAction =
                    remember(addToStickers, item) { AddToStickersAction(addToStickers, item) }
                // The menu object is built anew on each composition, but it only bundles the
                // remembered actions above.
                val messageMenu =
                    MessageMenu(
                        actionsProvider,
                        replyAction,
                        itemCopyAction,
                        recallAction,
                        itemConfirmDeleteAction,
                        itemStickerAction,
                    )
                // animateItem is only callable on LazyItemScope, hence the with(scope) to reach it
                // from the plain parameter.
                val modifier =
                    with(scope) { Modifier.animateItem() }
                        .padding(top = topPad)
                val itemPlayAction =
                    remember(composerState, viewModel, item, coroutineScope, player) {
                        ToggleAudioAction(composerState, viewModel, item, coroutineScope, player, mediaErrorDelegate)
                    }
                val itemRetryAction =
                    remember(viewModel, item) { RetryMediaAction(viewModel, item) }
                val itemViewImageAction =
                    remember(player, item) { ViewImageAction(player, item, viewedImageDelegate) }
                // Keyed only on screen-level values, so every bubble rebuilds this action only
                // when the newest-first list, the scope or the list state change.
                val scrollToQuoteAction =
                    remember(newestFirst, coroutineScope, listState) {
                        ScrollToRowAction(newestFirst, coroutineScope, listState)
                    }
                MessageBubble(
                    item,
                    position,
                    peerDisplayName,
                    imageLoader,
                    imageUrl,
                    stickerUrl,
                    openStickerSheet,
                    isPlaying,
                    isLoadingPlay,
                    itemPlayAction,
                    itemRetryAction,
                    itemViewImageAction,
                    messageMenu,
                    scrollToQuoteAction,
                    voiceMedia,
                    isVisible,
                    modifier,
                )
            }
        }
    }
}
