/*
 * Builds the chat input area: a reply banner, a text or voice input row, and a sticker panel.
 * rememberChatComposerState keeps the panel and voice-mode flags across recreation, and
 * ChatComposer wires that state to a recorder, photo pickers and a host that sends text, media and
 * stickers. The sticker panel is sized to the last full keyboard height, which is measured from
 * window insets and kept in a file-level variable. Switching from panel to keyboard keeps the
 * panel open until the keyboard reaches its target height, or until a 600 ms timeout. Recording
 * runs while a state flag is set, and a 50 ms loop samples elapsed time and level for the
 * waveform.
 */
package com.zalreria.chat.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.ImageLoader
import com.zalreria.chat.R
import com.zalreria.chat.data.repository.MediaRepository
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.media.AudioRecorder
import com.zalreria.chat.media.ImageCompressor
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.stickers.DEFAULT_PANEL_HEIGHT
import com.zalreria.chat.ui.stickers.StickerActions
import com.zalreria.chat.ui.stickers.StickerPanel
import com.zalreria.chat.ui.stickers.StickerPanelActions
import com.zalreria.chat.ui.stickers.StickerPanelContent
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keyboard heights below this are not cached as the panel height, so a small IME inset does not
 * shrink the panel; the panel still closes at any full-height keyboard.
 */
private val MIN_KEYBOARD_HEIGHT = 180.dp

/**
 * Creates the composer state once per composition, with one AudioRecorder bound to the application
 * context so the recorder does not hold the Activity.
 */
@Composable
fun rememberChatComposerState(): ChatComposerState {
    val context = LocalContext.current
    // These two flags use rememberSaveable so the open panel and voice mode come back after
    // configuration change or process restore; the recorder is not saved.
    val panelOpen = rememberSaveable { mutableStateOf(false) }
    val voiceMode = rememberSaveable { mutableStateOf(false) }
    // Unkeyed remember keeps the same recorder and the same state objects for the life of this
    // composition.
    return remember {
        ChatComposerState(
            recorder = AudioRecorder(context.applicationContext),
            panelOpen = panelOpen,
            voiceMode = voiceMode,
        )
    }
}

/**
 * Coordinates the composer's side effects: keyboard-to-panel handoff through IME insets, the
 * permission and photo-picker launchers, a polling loop for recording progress, and lifecycle
 * cancellation. Actions from MessageInput and StickerPanel reach the host or the recorder through
 * the local functions finishRecord and togglePanel.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatComposer(
    state: ChatComposerState,
    host: ComposerHost,
    text: TextFieldValue,
    replying: QuotedMessage?,
    peerName: String,
    stickers: StickerRepository,
    imageLoader: ImageLoader,
    onRecordingStarted: () -> Unit,
    onError: (String) -> Unit,
    onOpenStickerManager: () -> Unit,
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val haptics = LocalHapticFeedback.current

    // Keyed on nothing, so one compressor serves every image sent and every favorite uploaded from
    // this composer.
    val compressor = remember { ImageCompressor(context.applicationContext) }
    val recorder = state.recorder
    // Set when leaving voice mode, and read by the voiceMode effect to focus the text field and
    // show the keyboard once it is back.
    val pendingTextFocus = remember { mutableStateOf(false) }
    // Polled from recorder.elapsedMs while recording, and reset to 0 whenever recording starts or
    // stops.
    val recordingMillis = remember { mutableLongStateOf(0L) }
    // Holds 26 equal starting levels; the recording loop shifts one in per tick, so the list
    // always keeps 26 entries.
    val waveformLevels = remember { mutableStateOf(List(26) { 0.12f }) }
    val imageUploading = remember { mutableStateOf(false) }
    // Recent stickers need an initial value, while favorites and packs are collected without one,
    // so those two must be StateFlows.
    val recentStickers by stickers.recent.collectAsStateWithLifecycle(initialValue = emptyList())
    val favoriteStickers by stickers.favorites.collectAsStateWithLifecycle()
    val stickerPacks by stickers.packs.collectAsStateWithLifecycle()

    // Runs again each time the panel opens, so sticker data is refreshed on every open and never
    // while the panel is closed.
    LaunchedEffect(state.panelOpen) {
        if (state.panelOpen) {
            host.stickerActions.refresh()
        }
    }

    // Track keyboard height to size the panel consistently.
    val savedPanelHeight = lastKeyboardHeight ?: DEFAULT_PANEL_HEIGHT
    // Starts from the cached keyboard height or the default; the IME effect below updates it once
    // a keyboard is measured.
    val panelHeight = remember { mutableStateOf(savedPanelHeight) }

    // Set while the sticker panel hands over to the soft keyboard.
    val switchingToKeyboard = remember { mutableStateOf(false) }

    // Read navigation bar height from WindowInsets.
    val density = LocalDensity.current
    // In pixels; subtracted from the IME inset because the IME bottom inset also covers the
    // navigation bar.
    val navBarPx = WindowInsets.navigationBars.getBottom(density)

    // Live IME height (includes nav bar in reported value — subtract it).
    val rawImePx = WindowInsets.ime.getBottom(density)
    // Clamped at 0: with the keyboard closed, raw 0 minus a 126 px nav bar would be −126 and
    // becomes 0.
    val liveImePx = (rawImePx - navBarPx).coerceAtLeast(0)
    // The height the keyboard is animating toward. A live value equal to the target means the
    // animation has finished, e.g. raw 900 px with a 126 px bar gives 774 px for both.
    val imeTargetPx = WindowInsets.imeAnimationTarget.getBottom(density).let { (it - navBarPx).coerceAtLeast(0) }

    // Once the keyboard has reached its target height, cache that height and close the panel.
    LaunchedEffect(liveImePx, imeTargetPx) {
        // Requiring target > 0 skips the closed-keyboard case where both values are 0. The
        // equality also fires when the keyboard opens from a plain tap on the text field, so the
        // panel closes then too.
        if (imeTargetPx > 0 && liveImePx == imeTargetPx) {
            val keyboardDp = with(density) { liveImePx.toDp() }
            // For example, 774 px at density 2.625 is about 295 dp, which passes the 180 dp
            // minimum and becomes both the cached and the current panel height.
            if (keyboardDp >= MIN_KEYBOARD_HEIGHT) {
                lastKeyboardHeight = keyboardDp
                panelHeight.value = keyboardDp
            }
            // The panel closes only once the keyboard fills the same space, so the input row is
            // not left without either one during the handoff.
            state.panelOpen = false
            switchingToKeyboard.value = false
        }
    }

    // Safety: if IME never fully opens, clean up after 600 ms.
    LaunchedEffect(switchingToKeyboard.value) {
        // The effect restarts when the flag changes, so clearing it, or the IME effect finishing
        // first, cancels the pending delay.
        if (!switchingToKeyboard.value) return@LaunchedEffect
        // If the keyboard never reaches its target, for example because it was dismissed, this
        // timeout still closes the panel and ends the handoff.
        delay(600)
        state.panelOpen = false
        switchingToKeyboard.value = false
    }

    // The result is always reported through onError, whether granted or denied. A grant does not
    // start recording; the user has to press the button again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onError(if (granted) "已允许使用麦克风，请按住按钮说话" else "录音需要麦克风权限，可在系统设置中开启")
    }
    // A null uri means the picker was dismissed and nothing happens. Compression and sending run
    // in the composition scope, so they are cancelled if the composer leaves composition.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // The flag shows a spinner in place of the image button and disables it; finally
            // clears it on success, failure and cancellation alike.
            imageUploading.value = true
            try {
                host.sendMedia(compressor.compress(uri))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError("图片处理失败，请重试")
            } finally {
                imageUploading.value = false
            }
        }
    }
    // Compression is passed as a lambda, so uploadFavorite decides when the sticker file is built.
    val favoritePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) host.stickerActions.uploadFavorite { compressor.sticker(uri) }
    }

    // Keyed on voice mode, so focus is restored only on the change back to text mode, and only
    // when onToggleVoice asked for it.
    LaunchedEffect(state.voiceMode) {
        if (!state.voiceMode && pendingTextFocus.value) {
            // Gives the AnimatedContent time to bring the TextField back, with its focusRequester
            // attached, before focus is requested.
            delay(220)
            state.inputFocus.requestFocus()
            keyboard?.show()
            pendingTextFocus.value = false
        }
    }

    // Restarts on every change of state.recording; the reset at the top clears the counters after
    // a recording ends as well as before one starts.
    LaunchedEffect(state.recording) {
        recordingMillis.longValue = 0L
        waveformLevels.value = List(26) { 0.12f }
        // The loop checks the flag every 50 ms, so it ends within one tick of recording stopping,
        // or at once when the effect is cancelled.
        while (state.recording) {
            recordingMillis.longValue = recorder.elapsedMs
            // Drops the oldest level and appends the newest; at one sample per 50 ms the 26 bars
            // cover about 1.3 s of audio.
            waveformLevels.value = waveformLevels.value.drop(1) + recorder.level
            delay(50)
        }
    }

    // Keyed on the lifecycle owner and the recorder, so the observer is re-registered if either
    // changes.
    DisposableEffect(lifecycleOwner, recorder) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) state.cancelRecording()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // When the composer leaves composition during a recording, both the state and the recorder
        // are cancelled, so nothing keeps recording after the UI is gone.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (state.recording) {
                state.cancelRecording()
                recorder.cancel()
            }
        }
    }

    // Shared by the release gesture, the voice toggle, back, and the recorder's limit and failure
    // callbacks; send chooses between sending the file and discarding it.
    fun finishRecord(send: Boolean) {
        // Ends the recording at most once: the limit callback, the failure callback and the user's
        // release may each call this.
        if (!state.recording) return
        // Flags are cleared before finish or cancel runs, so a throwing recorder still leaves the
        // UI out of recording mode.
        state.recording = false
        state.canceling = false
        if (send) {
            try {
                host.sendMedia(recorder.finish())
            } catch (e: Exception) {
                onError("录音失败或时间过短，请重试")
            }
        } else {
            recorder.cancel()
        }
    }

    // Back while recording discards the recording rather than leaving the screen.
    BackHandler(enabled = state.recording) { finishRecord(send = false) }
    // When the panel is open and no recording is running, back closes the panel first.
    BackHandler(enabled = state.panelOpen) { state.panelOpen = false }

    // Opening the panel hides the keyboard right away. Closing it only starts the handoff: focus
    // and keyboard are requested, and the panel stays until the IME effect or the timeout closes
    // it.
    fun togglePanel() {
        if (state.panelOpen) {
            // Marks the handoff so the 600 ms fallback starts; the IME effect clears it when the
            // keyboard arrives.
            switchingToKeyboard.value = true
            state.inputFocus.requestFocus()
            keyboard?.show()
        } else {
            // Opening does not wait for the keyboard to animate away; the panel uses the cached
            // height.
            state.panelOpen = true
            keyboard?.hide()
        }
    }

    // Stacks the reply banner above the input row, with the sticker panel below the row where the
    // keyboard would be.
    Column {
        // Cancelling goes to the host; the banner animates out when replying becomes null.
        ReplyBar(replying = replying, peerName = peerName, onCancel = host::cancelReply)

        MessageInput(
            text = text,
            onTextChange = host::onInputChange,
            onSend = host::send,
            enabled = enabled,
            voiceMode = state.voiceMode,
            recording = state.recording,
            canceling = state.canceling,
            elapsedMs = recordingMillis.longValue,
            recordingLevels = waveformLevels.value,
            imageUploading = imageUploading.value,
            inputFocus = state.inputFocus,
            panelOpen = state.panelOpen,
            onTogglePanel = ::togglePanel,
            onToggleVoice = {
                finishRecord(send = false)
                state.panelOpen = false
                state.voiceMode = !state.voiceMode
                if (state.voiceMode) {
                    // Clearing focus as well as hiding the keyboard keeps the field from showing
                    // the keyboard again when it recomposes.
                    focusManager.clearFocus()
                    keyboard?.hide()
                } else {
                    // Focus cannot be requested yet because the TextField is not back in
                    // composition; the voiceMode effect does it after a delay.
                    pendingTextFocus.value = true
                }
            },
            onPickImage = {
                photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onRecordStart = {
                if (!enabled) return@MessageInput
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    // Returns without starting; the permission callback tells the user the
                    // outcome.
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    return@MessageInput
                }
                try {
                    // Called before recorder.start, so it runs even when starting the recorder
                    // then throws.
                    onRecordingStarted()
                    recorder.start(
                        onLimitReached = { finishRecord(send = !state.canceling) },
                        onFailure = {
                            finishRecord(send = false)
                            onError("录音已中断，请重试")
                        },
                    )
                    // Set only after start returns, so a failed start leaves recording false and
                    // the polling loop never runs.
                    state.recording = true
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                } catch (e: Exception) {
                    onError("无法开始录音，请检查麦克风是否可用")
                }
            },
            onRecordFinish = ::finishRecord,
            onCancelChange = { next ->
                if (next && !state.canceling && state.recording) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                state.canceling = next
            },
        )

        // Sticker panel, sized to the last measured keyboard height.
        if (state.panelOpen && !state.voiceMode) {
            // Shown only in text mode; the panel flag itself may still be true in voice mode, but
            // onToggleVoice clears it on every switch.
            StickerPanel(
                height = panelHeight.value,
                content = StickerPanelContent(
                    recent = recentStickers,
                    favorites = favoriteStickers,
                    packs = stickerPacks,
                    addingFavorite = host.stickerActions.addingFavorite,
                ),
                imageLoader = imageLoader,
                fileUrl = stickers::fileUrl,
                actions = StickerPanelActions(
                    onSticker = { sticker ->
                        if (enabled) host.sendSticker(sticker)
                    },
                    onAddFavorite = {
                        favoritePickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    onRemoveFavorite = host.stickerActions::removeFavorite,
                    onManage = onOpenStickerManager,
                ),
                onEmoji = host::insertEmoji,
            )
        }
    }
}

@Composable
private fun ReplyBar(replying: QuotedMessage?, peerName: String, onCancel: () -> Unit) {
    // Remembers the last non-null quote, so the banner can keep showing its text while it animates
    // out after replying turns null.
    val display = remember { mutableStateOf(replying) }
    // Written during composition on purpose: the newest quote replaces the cached one, and a null
    // never overwrites it.
    if (replying != null) display.value = replying
    AnimatedVisibility(replying != null) {
        // A guard for a banner that has never had a quote; after the first quote, display is never
        // null again.
        val message = display.value ?: return@AnimatedVisibility
        Surface(color = MaterialTheme.colorScheme.surface) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .padding(start = 16.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
                Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    // A quote from the peer names its sender, falling back to the peer's name; a
                    // quote of the user's own message uses a fixed label instead.
                    val sender = if (message.fromPeer) "回复 ${message.senderName ?: peerName}" else "回复自己"
                    Text(
                        text = sender,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = quoteSummary(message),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = onCancel) {
                    AppIcon(R.drawable.ic_close, contentDescription = null)
                }
            }
        }
    }
}

/**
 * Draws the input row from the state it is given and reports every user action through callbacks.
 * Text mode shows the emoji/keyboard toggle, the text field and the send button; voice mode shows
 * the record button, and the image button moves out beside it.
 */
@Composable
private fun MessageInput(
    text: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    onSend: () -> Unit,
    enabled: Boolean,
    voiceMode: Boolean,
    recording: Boolean,
    canceling: Boolean,
    elapsedMs: Long,
    recordingLevels: List<Float>,
    imageUploading: Boolean,
    inputFocus: FocusRequester,
    panelOpen: Boolean,
    onTogglePanel: () -> Unit,
    onToggleVoice: () -> Unit,
    onPickImage: () -> Unit,
    onRecordStart: () -> Unit,
    onRecordFinish: (Boolean) -> Unit,
    onCancelChange: (Boolean) -> Unit,
) {
    // The length limit is only marked visually here; for example, 4001 characters shows the error
    // state and support text, and sending is left to ChatViewModel.canSend.
    val tooLong = text.text.length > MAX_TEXT_LENGTH
    // One composable lambda is used both as the text field's trailing icon and as a separate
    // button in voice mode, so it looks and behaves the same in both places.
    val imageButton = @Composable {
        IconButton(
            onClick = onPickImage,
            enabled = enabled && !imageUploading && !recording,
        ) {
            if (imageUploading) CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            else AppIcon(R.drawable.ic_image, contentDescription = "发送图片")
        }
    }
    Surface(color = MaterialTheme.colorScheme.surface) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 8.dp, top = 8.dp, bottom = 8.dp)
                .animateContentSize(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Disabled while recording, so the mode cannot change while the record button is being
            // held.
            IconButton(onClick = onToggleVoice, enabled = !recording, modifier = Modifier.padding(bottom = 4.dp)) {
                AppIcon(
                    if (voiceMode) R.drawable.ic_keyboard else R.drawable.ic_mic,
                    contentDescription = if (voiceMode) "切换为文字输入" else "切换为语音输入",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The weight makes the record button or the text field take all width left by the
            // fixed-size buttons.
            AnimatedContent(
                targetState = voiceMode,
                modifier = Modifier.weight(1f),
                label = "composer-mode",
            ) { targetVoice ->
                if (targetVoice) {
                    VoiceRecordButton(
                        recording = recording,
                        canceling = canceling,
                        elapsedMs = elapsedMs,
                        levels = recordingLevels,
                        onStart = onRecordStart,
                        onFinish = onRecordFinish,
                        onCancelChange = onCancelChange,
                    )
                } else {
                    TextField(
                        value = text,
                        onValueChange = onTextChange,
                        modifier = Modifier.fillMaxWidth().focusRequester(inputFocus),
                        placeholder = { Text("输入消息") },
                        leadingIcon = {
                            IconButton(onClick = onTogglePanel) {
                                AppIcon(
                                    if (panelOpen) R.drawable.ic_keyboard else R.drawable.ic_mood,
                                    contentDescription = if (panelOpen) "显示键盘" else "显示表情面板",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                        trailingIcon = imageButton,
                        supportingText = if (tooLong) {
                            { Text("消息过长") }
                        } else null,
                        isError = tooLong,
                        maxLines = 4,
                        shape = RoundedCornerShape(28.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            errorContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                }
            }

            // In voice mode the image button sits outside the record button, since there is no
            // text field to hold it.
            if (voiceMode) {
                Box(modifier = Modifier.padding(bottom = 4.dp)) { imageButton() }
            }

            // The send button appears only in text mode with non-blank text; whitespace-only input
            // keeps it hidden.
            AnimatedVisibility(
                visible = !voiceMode && text.text.isNotBlank(),
                modifier = Modifier.padding(bottom = 4.dp),
            ) {
                // Visible and enabled are separate checks: the button can show but stay disabled
                // when the composer is disabled or canSend rejects the text.
                FilledIconButton(
                    onClick = onSend,
                    enabled = enabled && ChatViewModel.canSend(text.text),
                    modifier = Modifier.size(48.dp),
                ) {
                    AppIcon(R.drawable.ic_send, contentDescription = "发送")
                }
            }
        }
    }
}

/**
 * Builds a sticker file from an image message, using the local copy when there
 * is one and otherwise a temporary download that is deleted afterwards.
 */
private suspend fun stickerFromImage(
    context: Context,
    compressor: ImageCompressor,
    media: MediaRepository,
    item: ChatItem,
): File {
    // Uses the local file directly when there is one, with no download and no temporary file.
    item.localMediaPath?.let { return compressor.sticker(Uri.fromFile(File(it))) }
    // A random name keeps concurrent conversions from writing to the same cache file.
    val temporary = File(context.cacheDir, "media/sticker-source-${UUID.randomUUID()}")
    temporary.parentFile?.mkdirs()
    return try {
        // Without a local path, the item must have a media id; otherwise checkNotNull throws
        // IllegalStateException before any download.
        media.download(checkNotNull(item.mediaId), temporary)
        compressor.sticker(Uri.fromFile(temporary))
    } finally {
        // The temporary file is deleted on success and on failure, after the sticker has been
        // built from it.
        temporary.delete()
    }
}

/** Adds a message's sticker, or a sticker made from its image, to the favorites. */
@Composable
fun rememberAddToStickers(
    actions: StickerActions,
    media: MediaRepository,
): (ChatItem) -> Unit {
    // The returned callback captures this context and compressor, and uses them whenever it is
    // invoked.
    val context = LocalContext.current
    val compressor = remember { ImageCompressor(context.applicationContext) }
    // Keyed on actions and media, so a new callback is built only when either changes; the
    // compressor is kept across those changes.
    return remember(actions, media) {
        { item ->
            val stickerId = item.stickerId
            if (stickerId != null) {
                actions.addFavorite(stickerId)
            } else {
                actions.uploadFavorite {
                    stickerFromImage(context, compressor, media, item)
                }
            }
        }
    }
}

/**
 * A file-level variable: it is shared by every composer in the process and outlives the screen,
 * but is lost when the process ends, when the default height applies again.
 */
private var lastKeyboardHeight: Dp? = null
/**
 * Counted in UTF-16 chars via String.length, so characters outside the BMP, such as many emoji,
 * count as two.
 */
private const val MAX_TEXT_LENGTH = 4000
