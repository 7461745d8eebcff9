/*
 * Renders a chat conversation: a message list driven by ChatViewModel state, a top bar with
 * connection status, and a composer that swaps between a text field and a hold-to-talk voice
 * button. ChatScreen holds the local UI state (voice mode, recording flags, elapsed time, image
 * preparation, pending error, image preview) and hands it to MessageInput and ChatItemRow through
 * plain values and callbacks, while sending, paging and retries go through the view model.
 * Failures from recording, image sending and the microphone permission all land in one mediaError
 * state, which an effect shows as a snackbar and then clears. One recorder and one player are kept
 * per composition; they are cancelled and stopped on ON_STOP and again when the lifecycle effect
 * is disposed.
 */
package com.zalreria.chat.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.ImageLoader
import com.zalreria.chat.R
import com.zalreria.chat.data.repository.MediaRepository
import com.zalreria.chat.media.AudioPlayer
import com.zalreria.chat.media.AudioRecorder
import com.zalreria.chat.media.ImageCompressor
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.BackButton
import com.zalreria.chat.ui.ConnectionLabel
import com.zalreria.chat.ui.rememberShowConnecting
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the whole chat screen; the caller supplies the view model, the shared image loader and
 * media repository, and navigation callbacks for going back and opening the peer's profile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    title: String,
    imageLoader: ImageLoader,
    mediaRepository: MediaRepository,
    onBack: () -> Unit,
    onOpenPeer: () -> Unit,
) {
    // Collected with the lifecycle, so updates are not collected while the screen is below
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val haptics = LocalHapticFeedback.current
    val inputFocus = remember { FocusRequester() }
    // Set when the user leaves voice mode; the voiceMode effect reads it to refocus the text field
    // and show the keyboard, then resets it.
    var keyboardRequested by remember { mutableStateOf(false) }
    // Created once per composition with the application context, so the same instances are shared
    // by the callbacks, the effects and every ChatItemRow.
    val imageCompressor = remember { ImageCompressor(context.applicationContext) }
    val audioRecorder = remember { AudioRecorder(context.applicationContext) }
    val audioPlayer = remember { AudioPlayer(context.applicationContext, mediaRepository) }
    val playerState by audioPlayer.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Only voice mode survives a configuration change; the recording flags below use plain
    // remember and start over as false.
    var voiceMode by rememberSaveable { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    var cancelArmed by remember { mutableStateOf(false) }
    // Mirrors audioRecorder.elapsedMs for the composer's timer; updated by polling in the
    // recording effect.
    var recordingMs by remember { mutableLongStateOf(0L) }
    var preparingImage by remember { mutableStateOf(false) }
    var mediaError by remember { mutableStateOf<String?>(null) }
    // Whatever a row passes to onPreviewImage; while non-null an ImageViewer is drawn over the
    // screen.
    var previewImage by remember { mutableStateOf<Any?>(null) }

    // Ends an active recording: sends the clip when [send] is true, otherwise discards it.
    fun finishRecording(send: Boolean) {
        // The guard makes repeated calls harmless, since the back handler, top bar, voice toggle,
        // max-length callback and composer can each end the same recording.
        if (!recording) return
        // Flags are cleared before touching the recorder, so the UI leaves recording mode even
        // when finish() throws.
        recording = false
        cancelArmed = false
        if (!send) {
            audioRecorder.cancel()
            return
        }
        try {
            // An exception from finish() or sendMedia is turned into a snackbar message, with a
            // fixed fallback text when the exception has no message.
            viewModel.sendMedia(audioRecorder.finish())
        } catch (e: Exception) {
            mediaError = e.message ?: "录音失败，请重试"
        }
    }

    // Dismissing the viewer only clears previewImage; nothing else depends on it.
    previewImage?.let { imageRef ->
        ImageViewer(
            imageRef = imageRef,
            imageLoader = imageLoader,
            onDismiss = { previewImage = null },
        )
    }

    // showSnackbar suspends until the snackbar goes away, so the state is cleared afterwards; that
    // allows the same text to be shown again later, and the restart with null does nothing.
    LaunchedEffect(mediaError) {
        mediaError?.let {
            snackbarHostState.showSnackbar(it)
            mediaError = null
        }
    }

    // The result only posts a message; recording does not start by itself, so after granting the
    // user has to press the button again.
    val microphonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        mediaError = if (granted) {
            "已允许麦克风，请按住说话"
        } else {
            "录音需要麦克风权限，可在系统设置中开启"
        }
    }
    // A null uri means the picker was closed without a choice, and nothing happens.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // Runs in the screen's coroutine scope, and the two setters let sendPhoto drive the
            // composer spinner and report errors through the shared snackbar path.
            coroutineScope.launch {
                sendPhoto(
                    viewModel = viewModel,
                    imageCompressor = imageCompressor,
                    uri = uri,
                    preparingImage = { preparingImage = it },
                    mediaError = { mediaError = it },
                )
            }
        }
    }

    // Keyed on the error text, so the player's same error is shown once and only reappears after
    // the value changes.
    val playerError = playerState.error
    LaunchedEffect(playerError) {
        playerError?.let { snackbarHostState.showSnackbar(it) }
    }
    // The delay gives AnimatedContent time to bring the TextField, which carries inputFocus, back
    // into composition before focus is requested and the keyboard is shown.
    LaunchedEffect(voiceMode) {
        if (!voiceMode && keyboardRequested) {
            delay(220)
            inputFocus.requestFocus()
            keyboardController?.show()
            keyboardRequested = false
        }
    }

    // Restarts whenever recording flips: it resets the timer, then while recording reads elapsedMs
    // every 100 ms; when recording turns false the loop ends and the timer stays at 0.
    LaunchedEffect(recording) {
        recordingMs = 0L
        while (recording) {
            recordingMs = audioRecorder.elapsedMs
            delay(100)
        }
    }

    // On ON_STOP a recording in progress is cancelled without being sent and playback stops;
    // onDispose removes the observer and does the same cleanup when the screen leaves composition.
    DisposableEffect(lifecycleOwner, audioRecorder, audioPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                audioRecorder.cancel()
                recording = false
                audioPlayer.stop()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            audioRecorder.cancel()
            audioPlayer.stop()
        }
    }

    // Back is intercepted only while recording, and then discards the clip instead of leaving the
    // screen.
    BackHandler(enabled = recording) {
        finishRecording(send = false)
    }

    val showConnecting = rememberShowConnecting(state.connection)
    val listState = rememberLazyListState()
    // state.items runs oldest to newest; the reversed view puts the newest at index 0, which the
    // reverse layout draws at the bottom.
    val reversedItems = remember(state.items) { state.items.asReversed() }
    // With the reverse layout the highest indices sit at the top, so this is true once the last
    // visible index is within five of the total count. Example: 50 rows, last visible index 45, 45
    // >= 45 gives true. It is false while nothing is laid out.
    val nearOldest by remember {
        derivedStateOf {
            val layout = listState.layoutInfo
            val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: return@derivedStateOf false
            lastVisible >= layout.totalItemsCount - 5
        }
    }
    val oldestId = state.items.firstOrNull()?.clientId
    // Re-runs when nearOldest flips, when loading changes, or when a loaded page changes the
    // oldest id, so a page that still leaves the list near the top triggers another load. While
    // olderError is set, paging waits for the retry row.
    LaunchedEffect(nearOldest, state.loading, oldestId) {
        if (nearOldest && state.olderError == null) {
            viewModel.loadOlder()
        }
    }
    // True once more than three rows from the bottom have scrolled out of view.
    val showJumpToLatest by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 2 }
    }
    val newestItem = state.items.lastOrNull()
    val newestId = newestItem?.clientId
    // Own messages always scroll to the newest; others only when the list is already near it.
    LaunchedEffect(newestId) {
        // Uses the newest item captured when newestId changed; index 2 or less counts as already
        // at the newest.
        if (newestItem != null && (newestItem.mine || listState.firstVisibleItemIndex <= 2)) {
            listState.animateScrollToItem(0)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(
                        Modifier.clickable {
                            // Any recording is discarded before the profile opens, both here and
                            // from the action icon.
                            finishRecording(send = false)
                            onOpenPeer()
                        },
                    ) {
                        Text(
                            title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shows connection status under the title, driven by
                        // rememberShowConnecting from state.connection.
                        ConnectionLabel(showConnecting)
                    }
                },
                navigationIcon = {
                    BackButton {
                        // Discards a recording before leaving the screen.
                        finishRecording(send = false)
                        onBack()
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            finishRecording(send = false)
                            onOpenPeer()
                        },
                    ) {
                        AppIcon(R.drawable.ic_person, contentDescription = "查看资料")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding(),
        ) {
            // A 1 dp strip in the surfaceVariant color that separates the top bar from the list.
            Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                Spacer(Modifier.fillMaxWidth().height(1.dp))
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // reverseLayout keeps index 0 at the bottom, so new messages appear there and
                // scrolling to item 0 means jumping to the newest.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    reverseLayout = true,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys by clientId, so rows keep their identity when older pages are
                    // prepended. Each row gets the list and its index, plus the recorder, player
                    // and recording flags.
                    items(reversedItems.size, key = { reversedItems[it].clientId }) { index ->
                        ChatItemRow(
                            items = reversedItems,
                            index = index,
                            imageLoader = imageLoader,
                            mediaRepository = mediaRepository,
                            audioRecorder = audioRecorder,
                            viewModel = viewModel,
                            player = audioPlayer,
                            playerState = playerState,
                            recording = recording,
                            cancelArmed = cancelArmed,
                            onMediaError = { mediaError = it },
                            onPreviewImage = { previewImage = it },
                        )
                    }
                    // Emitted after the messages, so in the reverse layout the spinner appears at
                    // the top where older history loads.
                    if (state.loadingOlder) {
                        item(key = "loading-older") {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            }
                        }
                    }
                    // The retry row calls loadOlder directly, since the paging effect skips while
                    // olderError is set.
                    if (state.olderError != null) {
                        item(key = "older-error") {
                            TextButton(
                                onClick = { viewModel.loadOlder() },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("重试")
                            }
                        }
                    }
                }
                // Shown only when there are no messages: a spinner while loading, otherwise an
                // error with a retry button or a greeting.
                if (state.items.isEmpty()) {
                    if (state.loading) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    } else {
                        Column(
                            modifier = Modifier.align(Alignment.Center).padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The icon, text color and retry button all switch on whether
                            // state.error is set.
                            AppIcon(
                                if (state.error != null) R.drawable.ic_error
                                else R.drawable.ic_chat_bubble,
                                Modifier.size(40.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(12.dp))
                            Text(
                                state.error ?: "打个招呼吧",
                                textAlign = TextAlign.Center,
                                color = if (state.error != null) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                            if (state.error != null) {
                                TextButton(onClick = { viewModel.retry() }) {
                                    Text("重试")
                                }
                            }
                        }
                    }
                }
                // Overlaid at the bottom end of the list box; tapping it scrolls to item 0, the
                // newest message.
                JumpToLatest(
                    visible = showJumpToLatest,
                    onClick = { coroutineScope.launch { listState.animateScrollToItem(0) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                )
            }
            // The composer gets only values and callbacks; all recording and focus state stays in
            // ChatScreen.
            MessageInput(
                text = viewModel.input,
                onTextChange = { viewModel.onInputChange(it) },
                onSend = { viewModel.sendText() },
                voiceMode = voiceMode,
                recording = recording,
                canceling = cancelArmed,
                elapsedMs = recordingMs,
                preparingImage = preparingImage,
                inputFocus = inputFocus,
                onToggleVoice = {
                    finishRecording(send = false)
                    voiceMode = !voiceMode
                    if (voiceMode) {
                        // Entering voice mode drops focus and hides the keyboard; leaving it only
                        // sets keyboardRequested, and the voiceMode effect does the refocusing.
                        focusManager.clearFocus()
                        keyboardController?.hide()
                    } else {
                        keyboardRequested = true
                    }
                },
                onPickImage = {
                    imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                onRecordStart = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // Without RECORD_AUDIO the press asks for permission instead of recording;
                        // the launcher's result only posts a message.
                        microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        try {
                            // Playback stops before recording starts.
                            audioPlayer.stop()
                            // When the maximum length is reached the clip is sent unless cancel is
                            // armed; a recorder error discards it and shows a message. recording
                            // is set only after start returns, so a throwing start leaves the
                            // flags false.
                            audioRecorder.start(
                                onMaxReached = {
                                    finishRecording(send = !cancelArmed)
                                },
                                onRecordingError = {
                                    finishRecording(send = false)
                                    mediaError = "录音中断，请重试"
                                },
                            )
                            recording = true
                            // Haptic feedback confirms that recording has started.
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        } catch (_: Exception) {
                            mediaError = "无法开始录音，请检查麦克风是否可用"
                        }
                    }
                },
                onRecordFinish = { send ->
                    finishRecording(send = send)
                },
                onCancelChange = { newValue ->
                    if (newValue && !cancelArmed && recording) {
                        // Haptic feedback fires only on the change into the armed state while
                        // recording, not on each repeated true.
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                    cancelArmed = newValue
                },
            )
        }
    }
}

/**
 * A small floating button that animates in and out with visible.
 */
@Composable
private fun JumpToLatest(
    visible: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AnimatedVisibility(visible = visible, modifier = modifier) {
        SmallFloatingActionButton(onClick = onClick) {
            Text("↓")
        }
    }
}

/**
 * Stateless composer row: everything it shows comes from parameters, and every action is sent back
 * through a callback.
 */
@Composable
private fun MessageInput(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    voiceMode: Boolean,
    recording: Boolean,
    canceling: Boolean,
    elapsedMs: Long,
    preparingImage: Boolean,
    inputFocus: FocusRequester,
    onToggleVoice: () -> Unit,
    onPickImage: () -> Unit,
    onRecordStart: () -> Unit,
    onRecordFinish: (Boolean) -> Unit,
    onCancelChange: (Boolean) -> Unit,
) {
    // Over the limit, the field is marked as an error and shows a supporting hint; sending is
    // still gated separately by canSend.
    val tooLong = text.length > ChatViewModel.MAX_TEXT_LENGTH
    Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp)
                .animateContentSize(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mode toggle is disabled while recording, so the voice button cannot be removed
            // from composition mid-press.
            IconButton(onClick = onToggleVoice, enabled = !recording) {
                AppIcon(
                    if (voiceMode) R.drawable.ic_keyboard else R.drawable.ic_mic,
                    contentDescription = if (voiceMode) "切换文字" else "切换语音",
                )
            }
            // Swaps between the voice button and the text field with an animation, and takes the
            // width the icon buttons leave free.
            AnimatedContent(
                targetState = voiceMode,
                modifier = Modifier.weight(1f),
                label = "composer-mode",
            ) { voice ->
                if (voice) {
                    // Draws the recording state and elapsed time and reports press start, finish
                    // with a send flag, and cancel-arm changes.
                    VoiceRecordButton(recording, canceling, elapsedMs, onRecordStart, onRecordFinish, onCancelChange)
                } else {
                    TextField(
                        value = text,
                        onValueChange = onTextChange,
                        modifier = Modifier.fillMaxWidth().focusRequester(inputFocus),
                        placeholder = { Text("消息") },
                        supportingText = if (tooLong) {
                            { Text("最多 4000 字") }
                        } else {
                            null
                        },
                        isError = tooLong,
                        maxLines = 4,
                        shape = MaterialTheme.shapes.large,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                }
            }
            // Picking is blocked while an image is being prepared or audio is recording; during
            // preparation a spinner replaces the icon.
            IconButton(onClick = onPickImage, enabled = !preparingImage && !recording) {
                if (preparingImage) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    AppIcon(R.drawable.ic_image, contentDescription = "发送图片")
                }
            }
            // The send button exists only in text mode with non-blank text, and even then stays
            // disabled unless ChatViewModel.canSend accepts the text.
            AnimatedVisibility(visible = !voiceMode && text.isNotBlank()) {
                FilledIconButton(onClick = onSend, enabled = ChatViewModel.canSend(text)) {
                    Text("发送")
                }
            }
        }
    }
}
