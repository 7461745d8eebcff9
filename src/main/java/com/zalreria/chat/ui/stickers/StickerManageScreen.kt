/*
 * Renders two sticker screens: a list of the user's packs followed by the built-in pack, and a
 * grid editor for a single pack. Both collect view model state flows in a lifecycle-aware way.
 * Local Compose state holds only which dialog or menu is open, and every change goes through a
 * view model call. One-shot events arrive as fields of the UI state: a notice for the snackbar, a
 * created pack id that opens the editor, and a gone flag that leaves it. Each event is
 * acknowledged back to the view model after it is handled, so it takes effect only once.
 * StickerTitleDialog is shared by the create and rename flows.
 */
package com.zalreria.chat.ui.stickers

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil3.ImageLoader

import com.zalreria.chat.R
import com.zalreria.chat.data.model.StickerPack
import com.zalreria.chat.data.repository.BuiltinStickers
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.BackButton

/**
 * Lists the user's own sticker packs plus the built-in pack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StickerManageScreen(
    viewModel: StickerManageViewModel,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
) {
    // Kept as a State object and read through packs.value inside the list builder, so the list
    // recomposes whenever the pack flow emits.
    val packs = viewModel.packs.collectAsStateWithLifecycle()
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // creating is saveable, so the create dialog survives configuration changes; deleting uses
    // plain remember, so a pending pack deletion is dropped when the activity is recreated.
    var creating by rememberSaveable { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<StickerPack?>(null) }

    // Keyed on the notice text, so a new notice cancels any snackbar still showing and starts
    // again. showSnackbar suspends until the snackbar is dismissed or times out, and only then
    // does noticeShown clear the notice.
    LaunchedEffect(uiState.notice) {
        uiState.notice?.let {
            snackbar.showSnackbar(it)
            viewModel.noticeShown()
        }
    }
    // Runs again whenever created changes and returns early on null. Acknowledging with
    // createdOpened before navigating keeps the same id from reopening the editor if the effect
    // restarts.
    LaunchedEffect(uiState.created) {
        val id = uiState.created ?: return@LaunchedEffect
        creating = false
        viewModel.createdOpened()
        onEdit(id)
    }

    // busy follows uiState.creating, so the dialog blocks dismissal while the view model works.
    // The dialog closes only when a created id arrives, which the effect above handles.
    if (creating) {
        StickerTitleDialog(
            title = "新建表情包",
            initial = "",
            confirmText = "创建",
            busy = uiState.creating,
            onConfirm = { viewModel.create(it) },
            onDismiss = { creating = false },
        )
    }

    // The pending pack is cleared before remove is called, so the dialog closes at once however
    // the removal ends.
    deleting?.let { pack ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    viewModel.remove(pack)
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("取消") }
            },
            title = { Text("删除表情包？") },
            text = { Text("将从你的面板中移除「${pack.title}」。") },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的表情") },
                navigationIcon = { BackButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The 4dp box takes up space even when nothing is loading, so rows do not shift when
            // the progress bar appears or disappears.
            item("progress") {
                Box(Modifier.fillMaxWidth().height(4.dp)) {
                    if (uiState.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }

            item("create") {
                FilledTonalButton(
                    onClick = { creating = true },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                ) { Text("新建表情包") }
            }

            // The error row appears only while an error message is set, and its retry button calls
            // refresh.
            uiState.error?.let { error ->
                item("error") {
                    Row(
                        Modifier.padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = viewModel::refresh) { Text("重试") }
                    }
                }
            }

            // The empty hint needs all three conditions. An empty list during loading or after a
            // failure shows the progress bar or the error row instead.
            if (packs.value.isEmpty() && !uiState.loading && uiState.error == null) {
                item("empty") {
                    Text(
                        "还没有自己的表情包，点上面的按钮建一个。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(20.dp),
                    )
                }
            }

            // Rows are keyed by pack id, so ids must be unique in the list; LazyColumn rejects
            // duplicate keys. The subtitle counts the stickers in the pack.
            items(packs.value, key = { it.id }) { pack ->
                PackRow(
                    cover = pack.stickers.firstOrNull(),
                    title = pack.title,
                    subtitle = "${pack.stickers.size} 个表情",
                    imageLoader = imageLoader,
                    fileUrl = fileUrl,
                    // Only the user's own packs open in the editor; the server refuses edits to others'.
                    onClick = if (pack.mine) StickerPackEditAction(onEdit, pack) else null,
                    trailing = {
                        IconButton(onClick = { deleting = pack }) {
                            Icon(
                                painterResource(R.drawable.ic_close),
                                contentDescription = "删除",
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    },
                )
            }

            // The built-in row uses the first built-in id as its cover, so first() needs a
            // non-empty list. A null onClick makes the row inert, so the built-in pack cannot be
            // opened or deleted.
            item("builtin") {
                PackRow(
                    cover = BuiltinStickers.ids.first(),
                    title = "Noto 动画表情",
                    subtitle = "内置 · ${BuiltinStickers.ids.size} 个表情",
                    imageLoader = imageLoader,
                    fileUrl = fileUrl,
                    onClick = null,
                    trailing = {
                        Icon(
                            painterResource(R.drawable.ic_mood),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.outline,
                        )
                    },
                )
            }
        }
    }
}

/**
 * The cover box is a fixed 48dp, so titles line up whether an image or the fallback icon is shown.
 * The weighted text column keeps the trailing slot visible by ellipsizing long titles.
 */
@Composable
private fun PackRow(
    cover: String?,
    title: String,
    subtitle: String,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    // clickable comes before padding, so the touch area and ripple cover the whole row, padding
    // included.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            // A null cover falls back to the mood icon. playing = false keeps list covers static.
            if (cover != null) {
                StickerImage(cover, imageLoader, fileUrl, playing = false, modifier = Modifier.size(48.dp))
            } else {
                AppIcon(R.drawable.ic_mood, tint = MaterialTheme.colorScheme.outline)
            }
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        trailing()
    }
}

/**
 * Asks for a pack title for either create or rename. The typed text is validated through the
 * repository, and only trimmed text reaches onConfirm. While busy, every way out of the dialog is
 * disabled.
 */
@Composable
fun StickerTitleDialog(
    title: String,
    initial: String,
    confirmText: String,
    busy: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The text is seeded from initial only on first composition; later changes to initial do not
    // reset what the user typed.
    var text by rememberSaveable { mutableStateOf(initial) }
    // Holds the latest validation message, which drives the field's error styling and supporting
    // text. Every edit clears it, so the message disappears as soon as the user changes the text.
    var error by remember { mutableStateOf<String?>(null) }

    // Outside taps and back presses are ignored while busy, so a create in progress cannot be
    // abandoned. The confirm button sets error from validateTitle, which returns null for
    // acceptable text, and calls onConfirm only in that case.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    error = StickerRepository.validateTitle(text)
                    if (error == null) onConfirm(text.trim())
                },
            ) {
                // While busy, a small spinner replaces the confirm label, and the button is
                // disabled.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(confirmText)
                }
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("取消") }
        },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; error = null },
                label = { Text("标题") },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

/**
 * Edits one pack. It shows a spinner until the pack loads, then a grid with an info header, an add
 * cell and one cell per sticker. The overflow menu opens the rename and delete-pack dialogs, and a
 * long press on a sticker opens the sticker delete dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerPackEditScreen(
    viewModel: StickerPackEditViewModel,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    onBack: () -> Unit,
) {
    // pack is null until loaded; the menu button stays disabled and the title stays blank until
    // then.
    val pack by viewModel.pack.collectAsStateWithLifecycle()
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var menuOpen by remember { mutableStateOf(false) }
    var renaming by rememberSaveable { mutableStateOf(false) }
    var confirmDeletePack by remember { mutableStateOf(false) }
    // Holds the id of the sticker awaiting delete confirmation; null means no dialog.
    var deletingSticker by remember { mutableStateOf<String?>(null) }
    // Up to 10 images per pick
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(StickerRepository.MAX_PICK),
    ) { uris -> viewModel.add(uris) }

    // Same notice handling as the list screen: show the notice, wait, then acknowledge it.
    LaunchedEffect(uiState.notice) {
        uiState.notice?.let {
            snackbar.showSnackbar(it)
            viewModel.noticeShown()
        }
    }
    // Leaves the screen when the view model sets gone; a false value does nothing.
    LaunchedEffect(uiState.gone) {
        if (uiState.gone) onBack()
    }

    // The rename dialog is shown only once the pack has loaded. busy is always false here, so the
    // dialog closes right after rename is called without waiting for it to finish.
    if (renaming) {
        pack?.let { current ->
            StickerTitleDialog(
                title = "修改标题",
                initial = current.title,
                confirmText = "保存",
                busy = false,
                onConfirm = {
                    viewModel.rename(it)
                    renaming = false
                },
                onDismiss = { renaming = false },
            )
        }
    }

    // Confirming only calls deletePack. Leaving the screen depends on the gone flag handled above,
    // not on this click.
    if (confirmDeletePack) {
        AlertDialog(
            onDismissRequest = { confirmDeletePack = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeletePack = false
                    viewModel.deletePack()
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeletePack = false }) { Text("取消") }
            },
            title = { Text("删除表情包？") },
            text = { Text("这个表情包及其中的表情都会被删除。") },
        )
    }

    // The id is cleared before deleteSticker is called, so the dialog closes immediately.
    deletingSticker?.let { id ->
        AlertDialog(
            onDismissRequest = { deletingSticker = null },
            confirmButton = {
                TextButton(onClick = {
                    deletingSticker = null
                    viewModel.deleteSticker(id)
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deletingSticker = null }) { Text("取消") }
            },
            title = { Text("删除表情？") },
            text = { Text("将从表情包中移除这个表情。") },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(pack?.title ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    IconButton(onClick = { menuOpen = true }, enabled = pack != null) {
                        Icon(painterResource(R.drawable.ic_more_vert), contentDescription = "更多")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("修改标题") },
                            onClick = {
                                menuOpen = false
                                renaming = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("删除表情包") },
                            onClick = {
                                menuOpen = false
                                confirmDeletePack = true
                            },
                            leadingIcon = {
                                Icon(painterResource(R.drawable.ic_delete), contentDescription = null)
                            },
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val current = pack
        // Until the pack loads, a centered spinner fills the content, and the lambda returns early
        // so the grid is never built with a null pack.
        if (current == null) {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        // A pack holds at most 120 stickers
        val full = current.stickers.size >= StickerRepository.MAX_STICKERS_PER_PACK
        // Adaptive fits as many columns as possible, each at least 88dp wide. For example, 360dp
        // of width minus 24dp of horizontal padding leaves 336dp, which gives 3 columns of 112dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(88.dp),
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
        ) {
            // maxLineSpan stretches the header across every column. adding is destructured into
            // done and total, and done + 1 is shown, so (0, 3) reads as 1 / 3. When no add is
            // running, the usage hint is shown instead.
            item("info", span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
                    Text(
                        "${current.stickers.size} / ${StickerRepository.MAX_STICKERS_PER_PACK} 个表情",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        uiState.adding?.let { (done, total) -> "正在添加 ${done + 1} / $total…" }
                            ?: "点按「＋」从相册选择图片，一次最多 10 张；长按表情可以删除。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // AddCell receives whether an add is in progress and whether the pack still has room
            // below the cap.
            item("add") {
                AddCell("从相册添加", uiState.adding != null, !full) {
                    // The ImageOnly request limits the picker to images, and the picked URIs go to
                    // viewModel.add through the launcher callback.
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            }

            // Cells are keyed by the sticker id itself, so ids must be unique within a pack.
            items(current.stickers, key = { it }) { id ->
                EditableSticker(id, imageLoader, fileUrl, onDelete = { deletingSticker = id })
            }
        }
    }
}

/**
 * A square, rounded sticker cell. A long press gives haptic feedback and calls onDelete, and the
 * same delete action is exposed to accessibility services through semantics.
 */
@Composable
private fun EditableSticker(
    id: String,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    onDelete: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    Box(
        Modifier
            .aspectRatio(1f)
            .padding(4.dp)
            .clip(RoundedCornerShape(12.dp))
            .pointerInput(id) {
                // pointerInput is keyed on id, so the gesture detector restarts when the cell is
                // reused for another sticker. Only long presses are handled; plain taps do
                // nothing.
                detectTapGestures(onLongPress = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onDelete()
                })
            }
            .semantics {
                // The content description comes from stickerDescription applied to the id.
                contentDescription = stickerDescription(id)
                // Gives accessibility services a long-click action named for deletion. It calls
                // onDelete and returns true to report the action as handled.
                onLongClick("删除") {
                    onDelete()
                    true
                }
            },
    ) {
        // playing = false keeps grid stickers static, and the inner padding insets the image
        // within the clipped cell.
        StickerImage(
            id,
            imageLoader,
            fileUrl,
            playing = false,
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
        )
    }
}
