/*
 * The group chat screen: a top bar with the group title, typing or connection line and an
 * overflow menu leading to the group details, the message list (chatRows, newest first, drawn
 * bottom-up) and ChatComposer, which stays disabled once the group is left or dissolved. Each row
 * is drawn by GroupChatRowContent, whose actions write the delete-confirmation and image-viewer
 * state held here. The fixed texts and icons are the lambdas of
 * GroupChatScreenSingletons.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import coil3.ImageLoader
import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.repository.MediaRepository
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.media.AudioPlayer
import com.zalreria.chat.media.VoiceMediaCache
import com.zalreria.chat.ui.BackButton
import com.zalreria.chat.ui.ConnectionLabel
import com.zalreria.chat.ui.chat.ChatComposer
import com.zalreria.chat.ui.chat.ChatComposerState
import com.zalreria.chat.ui.chat.ChatItem
import com.zalreria.chat.ui.chat.ImageViewer
import com.zalreria.chat.ui.chat.chatRows
import com.zalreria.chat.ui.chat.deleteConfirmText
import com.zalreria.chat.ui.chat.readTarget
import com.zalreria.chat.ui.chat.rememberAddToStickers
import com.zalreria.chat.ui.chat.rememberChatComposerState
import com.zalreria.chat.ui.rememberShowConnecting
import com.zalreria.chat.ui.stickers.StickerSheetHost
import kotlinx.coroutines.launch

/** 群聊界面。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    viewModel: GroupChatViewModel,
    imageLoader: ImageLoader,
    mediaRepository: MediaRepository,
    stickers: StickerRepository,
    voiceMedia: VoiceMediaCache,
    onBack: () -> Unit,
    onOpenDetails: () -> Unit,
    onOpenProfile: (User) -> Unit,
    onManageStickers: () -> Unit,
) {
    val singletons = GroupChatScreenSingletons
    // The State object itself, not only its value, is handed to GroupChatRowContent, so the rows
    // read the state at the moment they draw.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val context = LocalContext.current
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val composerState = rememberChatComposerState()
    // The player is created once for this composition and uses the application context rather than
    // the screen's own; ClosePlayerOnDispose releases it when the screen leaves composition.
    val player = remember { AudioPlayer(context.applicationContext, voiceMedia) }
    val playback = player.state.collectAsStateWithLifecycle()
    val addToStickers = rememberAddToStickers(viewModel.stickerActions, mediaRepository)
    // Non-null shows the delete confirmation dialog drawn at the end of this function; the row
    // actions set it, and the dialog clears it.
    val deleting = remember { mutableStateOf<ChatItem?>(null) }
    // Only the second element of the pair reaches ImageViewer; the first is ignored on this
    // screen.
    val viewedImage = remember { mutableStateOf<Pair<String, Any>?>(null) }
    var menuOpen by remember { mutableStateOf(false) }

    val listState = rememberLazyListState()
    // Newest first, so index 0 is the newest row, which reverseLayout draws at the bottom.
    val rows = remember(state.items) { chatRows(state.items, System.currentTimeMillis()).asReversed() }
    // Holds the String keys of the rows now laid out; a key of any other type is dropped. Readers
    // recompose only when the resulting set changes, not on every scroll frame.
    val visibleKeys = remember {
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.mapNotNullTo(HashSet()) { it.key as? String } }
    }

    // The view model loads nothing by itself: the group and its messages are fetched (or caught
    // up) each time the screen resumes, and playback stops when it pauses.
    LifecycleResumeEffect(viewModel, player) {
        // This runs on every resume, not just the first, so coming back from details or another
        // app catches the list up.
        viewModel.refresh()
        // It must stay the last expression, because LifecycleResumeEffect needs its block to
        // return the pause-or-dispose result.
        StopPlayerOnPause(this, player)
    }
    DisposableEffect(player) { ClosePlayerOnDispose(player) }
    // showSnackbar suspends until the snackbar is gone, and only then is noticeShown called. If a
    // new notice arrives first, this effect is cancelled and restarted for the new one.
    LaunchedEffect(state.notice) {
        state.notice?.let {
            snackbar.showSnackbar(it)
            viewModel.noticeShown()
        }
    }

    // The result is derived, so the effect below restarts only when it flips between true and
    // false, not on every layout pass.
    val nearOldest by remember {
        derivedStateOf {
            val layout = listState.layoutInfo
            // With reverseLayout, higher indices are older messages.
            val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: return@derivedStateOf false
            // For example, with 40 items in total, a last visible index of 35 gives true and 34
            // gives false. totalItemsCount also counts the loading and error items, and an empty
            // layout gives false.
            lastVisible >= layout.totalItemsCount - 5
        }
    }
    // Keying on the oldest id restarts the check after a page of older messages has been added, so
    // a list that is still near its oldest end asks again.
    val oldestId = state.items.firstOrNull()?.clientId
    LaunchedEffect(nearOldest, state.loading, oldestId) {
        // After a failed load, no further loads start by themselves; only the retry button in the
        // list calls loadOlder again.
        if (nearOldest && state.olderError == null) viewModel.loadOlder()
    }
    // state.items is oldest first, since rows is its reversed copy, so the last element is the
    // newest.
    val newestItem = state.items.lastOrNull()
    // Own messages always scroll to the newest; others only when the list is already near it.
    LaunchedEffect(newestItem?.clientId) {
        // Index 0 is the newest row. A first visible index of 2 still scrolls to the newest
        // message, while 3 leaves the list where the user scrolled it.
        if (newestItem != null && (newestItem.mine || listState.firstVisibleItemIndex <= 2)) scrollToTop(listState)
    }
    // The newest message of another member on screen is reported read while the screen is resumed.
    val readUpTo by remember(rows) { derivedStateOf { readTarget(rows, listState.firstVisibleItemIndex) } }
    val resumed = lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED)
    LaunchedEffect(readUpTo, resumed) {
        // When the screen resumes again, the current target is sent once more, because resumed is
        // one of the keys.
        if (resumed) readUpTo?.let(viewModel::markRead)
    }

    // A new row-content object is built on each recomposition of this screen; each list item calls
    // it with its LazyItemScope and index.
    val rowContent = GroupChatRowContent(
        rows, composerState, LocalFocusManager.current, LocalSoftwareKeyboardController.current, onOpenProfile,
        mediaRepository, stickers, viewModel, stateDelegate, scope, LocalClipboard.current, addToStickers,
        imageLoader, player, rows, listState, voiceMedia, playback, visibleKeys, lifecycleState, snackbar,
        deleting, viewedImage,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // orEmpty() shows an empty title until the group has loaded.
                        Text(state.group?.title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        state.typingText?.let {
                            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                        }
                        ConnectionLabel(rememberShowConnecting(state.connection))
                    }
                },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    IconButton(onClick = { menuOpen = true }, content = singletons.moreActionsIcon)
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The menu is closed before navigating, so it is not still open when the
                        // user comes back.
                        DropdownMenuItem(
                            text = singletons.groupDetailsLabel,
                            leadingIcon = singletons.groupDetailsIcon,
                            onClick = {
                                menuOpen = false
                                onOpenDetails()
                            },
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding(),
        ) {
            // Weight 1f gives the list all the height the composer leaves over.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    reverseLayout = true,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Keys come from the rows themselves, so an item's state follows its message
                    // when rows are added at either end.
                    items(rows.size, key = { rows[it].key }) { index -> rowContent(this, index) }
                    // After the rows, so with reverseLayout they sit at the oldest end.
                    if (state.loadingOlder) item(key = "loading-older", content = singletons.loadingOlderItem)
                    // Retry is offered only after a failed older-page load; the callback is
                    // remembered once per view model.
                    if (state.olderError != null) item(key = "older-error") {
                        TextButton(
                            onClick = remember(viewModel) { LoadOlderCallback(viewModel) },
                            modifier = Modifier.fillMaxWidth(),
                            content = singletons.olderErrorRetryLabel,
                        )
                    }
                }
                // The centred loader or error appears only while no messages exist at all. Loading
                // takes precedence over the error, and once messages are shown, an error is not
                // drawn here.
                if (state.items.isEmpty()) {
                    val error = state.error
                    if (state.loading) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    } else if (error != null) {
                        TextButton(
                            onClick = remember(viewModel) { RefreshCallback(viewModel) },
                            modifier = Modifier.align(Alignment.Center),
                        ) { Text("${error}，点击重试", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
            // enabled follows state.canSend. Recording stops any playing voice message first, and
            // composer errors go to the same snackbar as the view model's notices.
            ChatComposer(
                state = composerState,
                host = viewModel,
                text = viewModel.input,
                replying = viewModel.replying,
                peerName = "群成员",
                stickers = stickers,
                imageLoader = imageLoader,
                onRecordingStarted = remember(player) { StopAudioCallback(player) },
                onError = { scope.launch { snackbar.showSnackbar(it) } },
                onOpenStickerManager = onManageStickers,
                enabled = state.canSend,
            )
        }
    }

    // Both buttons clear deleting before acting, so the dialog closes at once; the message is
    // deleted by its clientId.
    deleting.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting.value = null
                        viewModel.delete(item.clientId)
                    },
                    content = singletons.deleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = null }, content = singletons.cancelLabel)
            },
            title = singletons.deleteMessageTitle,
            text = { Text(deleteConfirmText(item)) },
        )
    }
    viewedImage.value?.let { (_, model) ->
        ImageViewer(model, imageLoader, onDismiss = { viewedImage.value = null })
    }
    // Placed last, it is drawn above the rest of the screen.
    StickerSheetHost(viewModel.stickerActions, imageLoader, stickers::fileUrl, false)
}

/**
 * Closes the composer's panel or recording, the focus and the keyboard, then runs [action], which
 * leaves the chat for another screen.
 */
internal fun leave(
    composer: ChatComposerState,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    action: () -> Unit,
) {
    // The order is fixed: the composer closes first, then focus is cleared and the keyboard
    // hidden. Only then does action run, so nothing is still open when the next screen shows.
    composer.close()
    focus.clearFocus()
    keyboard?.hide()
    action()
}
