/*
 * Renders one group-chat list slot by index, either a day label or a message bubble, with an
 * avatar column and name label for other members' messages. The class bundles what every row
 * needs: repositories, the view model, shared list and playback state, and mutable state handles
 * for deletion and image viewing. The lazy list calls invoke(itemScope, index) once per slot. Each
 * menu entry and callback is wrapped in an action object held by remember, keyed on the values it
 * captures, so the same instances survive recomposition until one of those values changes.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import coil3.ImageLoader
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.repository.MediaRepository
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.media.AudioPlayer
import com.zalreria.chat.media.PlaybackState
import com.zalreria.chat.media.VoiceMediaCache
import com.zalreria.chat.ui.Avatar
import com.zalreria.chat.ui.chat.ChatComposerState
import com.zalreria.chat.ui.chat.ChatItem
import com.zalreria.chat.ui.chat.ChatRow
import com.zalreria.chat.ui.chat.DayChip
import com.zalreria.chat.ui.chat.GroupPosition
import com.zalreria.chat.ui.chat.MessageBubble
import com.zalreria.chat.ui.chat.MessageMenu
import com.zalreria.chat.ui.memberNameColor
import kotlinx.coroutines.CoroutineScope

// One entry of the group chat list: either a day separator or a message bubble,
// with the sender's avatar and name shown for other members' messages.
internal class GroupChatRowContent(
    private val items: List<ChatRow>,
    private val composerState: ChatComposerState,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onOpenUser: (User) -> Unit,
    private val mediaRepository: MediaRepository,
    private val stickerRepository: StickerRepository,
    private val viewModel: GroupChatViewModel,
    private val stateDelegate: State<GroupChatState>,
    private val scope: CoroutineScope,
    private val clipboard: Clipboard,
    private val addToStickers: (ChatItem) -> Unit,
    private val imageLoader: ImageLoader,
    private val player: AudioPlayer,
    private val rows: List<ChatRow>,
    private val listState: LazyListState,
    private val voiceMedia: VoiceMediaCache,
    private val playbackDelegate: State<PlaybackState>,
    private val visibleKeysDelegate: State<Set<String>>,
    private val lifecycleDelegate: State<Lifecycle.State>,
    private val snackbarHostState: SnackbarHostState,
    private val deletingDelegate: MutableState<ChatItem?>,
    private val viewedImageDelegate: MutableState<Pair<String, Any>?>,
) {
    /**
     * The item scope is passed in so animateItem can be applied from outside a LazyItemScope
     * lambda; index must lie within items, or the list access throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Both branches pass null fade specs to animateItem, so rows animate their placement when
        // the list changes but never fade in or out.
        when (val row = items[index]) {
            is ChatRow.Day -> DayChip(row.label, with(itemScope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) })
            is ChatRow.Bubble -> {
                // Splits the bubble row into its chat item and its position within a run of
                // consecutive messages.
                val (item, position) = row
                // Only a FIRST or SINGLE message gets the avatar, the name and the 10dp top gap;
                // every other position gets 2dp, so a run reads as one block.
                val showAvatar = position == GroupPosition.FIRST || position == GroupPosition.SINGLE
                // Avatar and name are only shown for visible messages from other members.
                val others = !item.mine && !item.recalled && item.systemText == null
                Row(
                    modifier = with(itemScope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) }.fillMaxWidth().padding(top = if (showAvatar) 10.dp else 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // For other members' messages, a 32dp slot plus an 8dp gap is always reserved,
                    // either as the avatar or as a spacer, so every bubble in a run lines up at
                    // the same 40dp indent.
                    if (others) {
                        val sender = item.sender
                        // A null sender falls back to the blank spacer even on a run's first
                        // message, which keeps the indent without a clickable avatar.
                        if (showAvatar && sender != null) {
                            // The action takes the composer, focus and keyboard handles besides
                            // the callback and sender; keying remember on all five rebuilds it
                            // only when one of them changes.
                            val openUser = remember(composerState, focusManager, keyboardController, onOpenUser, sender) { LeaveAndOpenSenderAction(onOpenUser, sender, composerState, focusManager, keyboardController) }
                            Avatar(sender, modifier = Modifier.clip(CircleShape).clickable(onClickLabel = "查看资料", onClick = openUser), size = 32.dp)
                        } else Spacer(Modifier.size(32.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    // weight(1f) gives the column all the width left after the avatar slot.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The sender name falls back to a fixed label when the sender is null. Its
                        // colour comes from memberNameColor(senderId), or from the theme's primary
                        // colour when senderId is null.
                        if (others && showAvatar) {
                            val sender = item.sender
                            Text(
                                text = sender?.displayName ?: "群成员",
                                modifier = Modifier.padding(start = 4.dp, bottom = 3.dp),
                                color = (item.senderId?.let { memberNameColor(it) } ?: MaterialTheme.colorScheme.primary),
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The repository and sticker-action wrappers are remembered per underlying
                        // object, so MessageBubble receives the same wrapper instances across
                        // recompositions.
                        val mediaRef = remember(mediaRepository) { MediaUrlFunction(mediaRepository) }
                        val stickerRef = remember(stickerRepository) { StickerFileUrlFunction(stickerRepository) }
                        val stickerActions = remember(viewModel.stickerActions) { OpenStickerSheetFunction(viewModel.stickerActions) }
                        // Reading the delegate's value during composition subscribes this row, so
                        // a playback change recomposes it.
                        val playback = playbackDelegate.value
                        // One playback state serves the whole list. A bubble shows playing or
                        // loading only when the state's key equals its clientId: with key "a" and
                        // playing true, only the bubble whose clientId is "a" shows as playing.
                        val isPlaying = playback.key == item.clientId && playback.playing
                        val isLoading = playback.key == item.clientId && playback.loading
                        // isAtLeast(STARTED) holds for STARTED and RESUMED only. A row whose
                        // clientId is in the visible set still gets showVoicePlayback false once
                        // the lifecycle drops to CREATED.
                        val isVisible = visibleKeysDelegate.value.contains(item.clientId) && lifecycleDelegate.value.isAtLeast(Lifecycle.State.STARTED)
                        // Each menu action and callback is keyed on what it captures, so a changed
                        // item builds fresh actions while unchanged rows reuse theirs. The loading
                        // flag is passed as isTranscribing, and senderName is always the fixed
                        // group-member label rather than the sender's own name.
                        MessageBubble(
                            item = item,
                            position = position,
                            imageUrl = mediaRef,
                            stickerUrl = stickerRef,
                            onOpenSticker = stickerActions,
                            playing = isPlaying,
                            voiceLoading = isLoading,
                            menu = MessageMenu(
                                remember(item, stateDelegate) { MessageActionsProvider(item, stateDelegate) },
                                remember(viewModel, item, composerState, keyboardController) { ReplyToMessageAction(viewModel, item, composerState, keyboardController) },
                                remember(scope, clipboard, item) { CopyMessageAction(scope, clipboard, item, snackbarHostState) },
                                remember(viewModel, item) { RecallMessageAction(viewModel, item) },
                                remember(item) { SetDeletingItemAction(item, deletingDelegate) },
                                remember(addToStickers, item) { AddToStickersAction(addToStickers, item) },
                            ),
                            onPlay = remember(composerState, player, item) { TogglePlaybackAction(composerState, player, item) },
                            onRetry = remember(viewModel, item) { RetryMediaAction(viewModel, item) },
                            onOpenImage = remember(player, item) { ViewImageAction(player, item, viewedImageDelegate) },
                            onQuoteClick = remember(rows, scope, listState) { ScrollToRowAction(rows, scope, listState) },
                            imageLoader = imageLoader,
                            visible = isVisible,
                            voiceMedia = voiceMedia,
                            peerName = "群成员",
                        )
                    }
                }
            }
        }
    }
}
