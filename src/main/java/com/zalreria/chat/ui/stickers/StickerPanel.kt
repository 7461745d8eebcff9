/*
 * Renders a fixed-height panel with an emoji tab and a sticker tab. stickerGroups turns the
 * caller's recent, favorite and pack lists into ordered sections, and groupStarts works out where
 * each section header lands in the grid. StickerPage uses those indices two ways: tapping a chip
 * scrolls the grid to its section, and scrolling the grid highlights the chip of the section at
 * the top. Cells report sends and favorite removal back through StickerPanelActions. A long press
 * on an ordinary sticker shows an enlarged overlay until the finger lifts.
 */
package com.zalreria.chat.ui.stickers

import androidx.annotation.StringRes
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView
import coil3.ImageLoader
import com.zalreria.chat.R
import com.zalreria.chat.data.model.StickerPack
import com.zalreria.chat.data.repository.BuiltinStickers
import com.zalreria.chat.ui.AppIcon
import kotlinx.coroutines.launch

/**
 * These are the values kept in the saved tab state. The Tab order in the row must match them,
 * because PrimaryTabRow's selectedTabIndex reads the same integer.
 */
private const val TAB_EMOJI = 0
private const val TAB_STICKERS = 1

/**
 * StickerPanel never reads this constant itself; it always sizes the Surface from its height
 * argument.
 */
val DEFAULT_PANEL_HEIGHT: Dp = 280.dp

/** Emoji/sticker panel with a tab bar. */
@Composable
internal fun StickerPanel(
    height: Dp,
    content: StickerPanelContent,
    imageLoader: ImageLoader,
    fileUrl: (fileId: String) -> String,
    onEmoji: (String) -> Unit,
    actions: StickerPanelActions,
    modifier: Modifier = Modifier,
) {
    // Tab: 0 emoji, 1 stickers.
    val tab = rememberSaveable { mutableIntStateOf(TAB_STICKERS) }

    // The height is fixed, so the emoji picker and the sticker grid scroll inside it rather than
    // growing the panel.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            PrimaryTabRow(
                selectedTabIndex = tab.intValue,
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                Tab(
                    selected = tab.intValue == TAB_EMOJI,
                    onClick = { tab.intValue = TAB_EMOJI },
                    text = stickerText(R.string.cd_sticker_emoji_tab),
                )
                Tab(
                    selected = tab.intValue == TAB_STICKERS,
                    onClick = { tab.intValue = TAB_STICKERS },
                    text = stickerText(R.string.cd_sticker_stickers_tab),
                )
            }

            // Any value other than TAB_EMOJI shows the sticker page, which is also the default
            // when nothing was saved.
            when (tab.intValue) {
                TAB_EMOJI -> EmojiPage(onEmoji = onEmoji)
                else -> StickerPage(
                    content = content,
                    imageLoader = imageLoader,
                    fileUrl = fileUrl,
                    actions = actions,
                )
            }
        }
    }
}

/**
 * Sections come out in the same order the grid draws them. Recent appears only when it is
 * non-empty. Favorites always appears, so its add cell stays reachable. Packs without stickers are
 * dropped, and the built-in set comes last with its credit line. Each section key also serves as
 * the chip key and as the prefix of every cell key, so keys must differ between sections.
 */
fun stickerGroups(
    recent: List<String>,
    favorites: List<String>,
    packs: List<StickerPack>,
): List<StickerGroup> = buildList {
    if (recent.isNotEmpty()) {
        add(StickerGroup("recent", GroupKind.RECENT, "最近使用", recent))
    }
    add(StickerGroup("favorites", GroupKind.FAVORITES, "收藏", favorites))
    for (pack in packs.filter { it.stickers.isNotEmpty() }) {
        add(StickerGroup("pack-${pack.id}", GroupKind.PACK, pack.title, pack.stickers))
    }
    add(
        StickerGroup(
            "builtin",
            GroupKind.BUILTIN,
            "Noto 动画表情",
            BuiltinStickers.ids,
            "Google · CC BY 4.0",
        )
    )
}

// Grid index of each group's header: header item + its cells, plus the add cell in Favorites.
fun groupStarts(groups: List<StickerGroup>): List<Int> {
    var start = 0
    return groups.map { group ->
        val groupStart = start
        // Each section takes one header slot plus one slot per sticker, and Favorites takes one
        // extra for its add cell. For example, recent 3, favorites 2 and a single pack of 5 give
        // starts 0, 4, 8, 14. This count must match exactly what StickerPage emits into the grid,
        // or chips scroll to the wrong row.
        start += group.stickers.size + 1 + if (group.kind == GroupKind.FAVORITES) 1 else 0
        groupStart
    }
}

@Composable
private fun EmojiPage(onEmoji: (String) -> Unit) {
    // The factory runs only once, so the listener reads the callback through this state and always
    // calls the latest onEmoji instead of the one from first composition.
    val current = rememberUpdatedState(onEmoji)
    AndroidView(
        factory = { context ->
            EmojiPickerView(context).apply {
                setOnEmojiPickedListener { current.value(it.emoji) }
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun StickerPage(
    content: StickerPanelContent,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    actions: StickerPanelActions,
) {
    // The groups are rebuilt only when one of the three lists changes by equality, which keeps the
    // groupStarts and activeIndex chain below stable across unrelated recompositions.
    val groups = remember(content.recent, content.favorites, content.packs) {
        stickerGroups(content.recent, content.favorites, content.packs)
    }
    val groupStarts = remember(groups) { groupStarts(groups) }
    val gridState = rememberLazyGridState()
    val gridScope = rememberCoroutineScope()
    // Holds the id shown in the enlarged overlay; null hides the overlay.
    val preview = remember { mutableStateOf<String?>(null) }
    val activeIndex by remember(groupStarts) {
        derivedStateOf {
            // This picks the last section whose header is at or above the first visible item. With
            // starts 0, 4, 8, 14 and item 10 first on screen, it picks index 2. coerceAtLeast
            // turns indexOfLast's -1 into 0. derivedStateOf recomposes only when the chosen index
            // changes, not on every scroll frame.
            groupStarts.indexOfLast { it <= gridState.firstVisibleItemIndex }.coerceAtLeast(0)
        }
    }

    val chipRowState = rememberLazyListState()
    // Chips are emitted in the same order as groups, so a section index is also its chip index. A
    // new activeIndex restarts the effect and cancels any animation still running.
    LaunchedEffect(activeIndex) { chipRowState.animateScrollToItem(activeIndex) }

    Box {
        Column {
            LazyRow(
                state = chipRowState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // scrollToItem is a suspend call, so the chip click launches it in the remembered
                // scope. The grid jumps without animation to that section's header index.
                itemsIndexed(groups, key = { _, g -> g.key }) { groupIndex, group ->
                    GroupButton(
                        selected = groupIndex == activeIndex,
                        description = group.title,
                        onClick = { gridScope.launch { gridState.scrollToItem(groupStarts[groupIndex]) } },
                    ) {
                        // A section can be empty (Favorites always is when nothing is saved). In
                        // that case the chip shows the first two characters of its title instead
                        // of a cover image.
                        val cover = group.stickers.firstOrNull()
                        if (cover != null) {
                            StickerImage(
                                cover,
                                imageLoader,
                                fileUrl,
                                false,
                                Modifier.fillMaxSize().padding(2.dp),
                            )
                        } else {
                            Text(text = group.title.take(2))
                        }
                    }
                }
                // The manage chip follows all section chips, so it never shifts the group-to-chip
                // index mapping.
                item(key = "manage") {
                    GroupButton(
                        selected = false,
                        description = "表情包管理",
                        onClick = actions.onManage,
                    ) { manageIcon() }
                }
            }
            LazyVerticalGrid(
                modifier = Modifier.fillMaxSize(),
                columns = GridCells.Adaptive(76.dp),
                state = gridState,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
            for (group in groups) {
                // The header spans the whole row, so every section starts on a fresh line whatever
                // column count GridCells.Adaptive picks for the current width.
                item(key = "header-${group.key}", span = { GridItemSpan(maxLineSpan) }) {
                    GroupHeader(title = group.title, credit = group.credit)
                }

                val groupStickers = group.stickers
                if (group.kind == GroupKind.FAVORITES) {
                    // The add cell leads the Favorites section.
                    item(key = "favorites-add") {
                        AddCell(
                            description = "从相册添加到收藏",
                            busy = content.addingFavorite,
                            enabled = true,
                            onClick = actions.onAddFavorite,
                        )
                    }
                    // Lazy grid keys must be unique, so each favorites id is expected to appear
                    // only once in the list.
                    items(
                        count = groupStickers.size,
                        key = { i -> "favorites-${groupStickers[i]}" },
                    ) { i ->
                        val stickerId = groupStickers[i]
                        FavoriteCell(
                            id = stickerId,
                            imageLoader = imageLoader,
                            fileUrl = fileUrl,
                            onSend = StickerPageSelectSticker(actions, stickerId),
                            onRemove = StickerPageRemoveFavorite(actions, stickerId),
                        )
                    }
                } else {
                    // Cell keys are prefixed with the section key. This lets the same sticker
                    // appear in both recent and a pack without the two keys colliding.
                    items(
                        count = groupStickers.size,
                        key = { i -> "${group.key}-${groupStickers[i]}" },
                    ) { i ->
                        StickerCell(
                            id = groupStickers[i],
                            imageLoader = imageLoader,
                            fileUrl = fileUrl,
                            onSend = StickerPageSelectSticker(actions, groupStickers[i]),
                            onPreview = { preview.value = it },
                        )
                    }
                }
            }
            }
        }

        // Enlarged preview overlay.
        preview.value?.let { id ->
            Box(
                Modifier
                    .matchParentSize()
                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.32f)),
                contentAlignment = Alignment.Center,
            ) {
                // The overlay is drawn after the Column inside the same Box, so it sits on top.
                // matchParentSize limits the scrim to the sticker page.
                StickerImage(
                    id,
                    imageLoader,
                    fileUrl,
                    true,
                    Modifier.size(180.dp),
                )
            }
        }
    }
}

/**
 * The selected chip gets the secondaryContainer fill; every other chip stays transparent.
 */
@Composable
private fun GroupButton(
    selected: Boolean,
    description: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) = IconButton(
    onClick = onClick,
    modifier = Modifier.semantics { contentDescription = description },
    colors = IconButtonDefaults.iconButtonColors(
        containerColor = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ),
    content = content,
)

// Section header with an optional one-line credit.
@Composable
private fun GroupHeader(title: String, credit: String? = null) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .padding(start = 4.dp, top = 8.dp, end = 0.dp, bottom = 4.dp)
        .semantics(mergeDescendants = true) { heading() },
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The row merges its descendants and is marked as a heading, so screen readers announce the
    // title and credit together as one heading.
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
    // The credit is limited to one ellipsized line, so a long notice cannot push the header
    // taller.
    credit?.let {
        Text(
            text = it,
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One sticker cell. Tap sends; long press shows an enlarged preview until release.
 */
@Composable
private fun StickerCell(
    id: String,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    onSend: () -> Unit,
    onPreview: (String?) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val currentOnSend by rememberUpdatedState(onSend)
    val currentOnPreview by rememberUpdatedState(onPreview)
    // pointerInput is keyed on id, so the gesture detector restarts only when the cell shows a
    // different sticker. The callbacks are read through rememberUpdatedState and stay current
    // without restarting it.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .padding(4.dp)
            .clip(RoundedCornerShape(12.dp))
            .pointerInput(id) {
                // onPress runs for every press. tryAwaitRelease suspends until the finger lifts or
                // the gesture is cancelled, and only then clears the preview, so the overlay shows
                // for exactly as long as a long press is held. A release before the long-press
                // timeout still counts as a tap and sends.
                detectTapGestures(
                    onLongPress = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        currentOnPreview(id)
                    },
                    onPress = {
                        tryAwaitRelease()
                        currentOnPreview(null)
                    },
                    onTap = { currentOnSend() },
                )
            }
            .semantics(mergeDescendants = false) {
                // For accessibility this cell exposes only a send action; the enlarged preview has
                // no semantic equivalent.
                contentDescription = stickerDescription(id)
                role = Role.Button
                onClick(label = "发送") {
                    currentOnSend()
                    true
                }
            },
    ) {
        StickerImage(
            id,
            imageLoader,
            fileUrl,
            false,
            Modifier
                .fillMaxSize()
                .padding(4.dp),
        )
    }
}

/**
 * Favorites cell: tap sends; long press opens a menu to remove it from favorites.
 */
@Composable
private fun FavoriteCell(
    id: String,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    onSend: () -> Unit,
    onRemove: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val currentOnSend by rememberUpdatedState(onSend)
    // The menu state lives in this cell's composition, so at most this cell's own menu is open
    // from here.
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .padding(4.dp)
            .clip(RoundedCornerShape(12.dp))
            .pointerInput(id) {
                // Unlike StickerCell, there is no onPress handler here; a long press only opens
                // the menu and does not show a preview.
                detectTapGestures(
                    onTap = { currentOnSend() },
                    onLongPress = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        menuOpen = true
                    },
                )
            }
            .semantics(mergeDescendants = false) {
                contentDescription = stickerDescription(id)
                role = Role.Button
                onClick(label = "发送") {
                    currentOnSend()
                    true
                }
                // The accessibility long-click opens the same menu as a long press, giving
                // screen-reader users a path to removal.
                onLongClick(label = "从收藏中移除") {
                    menuOpen = true
                    true
                }
            },
    ) {
        StickerImage(
            id,
            imageLoader,
            fileUrl,
            false,
            Modifier
                .fillMaxSize()
                .padding(4.dp),
        )
        // The menu is composed inside the cell's Box, so it anchors to this cell.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The menu is closed first, then onRemove runs. onRemove calls actions.onRemoveFavorite in
            // StickerPage, which is expected to drop the id from favorites.
            DropdownMenuItem(
                text = favoriteMenuItemText(),
                onClick = { menuOpen = false; onRemove() },
                leadingIcon = favoriteMenuItemIcon(),
            )
        }
    }
}

/**
 * The click is disabled while busy, so repeated taps during an add do nothing, and a spinner
 * replaces the icon. When not busy but disabled, the icon switches to the outline tint.
 */
@Composable
fun AddCell(
    description: String,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) = Box(
    modifier = Modifier
        .aspectRatio(1f)
        .padding(4.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
        .clickable(
            enabled = enabled && !busy,
            role = Role.Button,
            onClickLabel = description,
            onClick = onClick,
        )
        .semantics(mergeDescendants = false) {
            // This gives the cell the same text as its click label, so it reads as a labelled
            // button rather than a bare icon.
            contentDescription = description
        },
    contentAlignment = Alignment.Center,
) {
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp,
        )
    } else {
        AppIcon(
            R.drawable.ic_add,
            tint = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.outline,
        )
    }
}

/** Tab label from a string resource. */
private fun stickerText(@StringRes id: Int): @Composable () -> Unit = { Text(stringResource(id)) }

/** Icon of the chip that opens sticker management; the chip itself carries the description. */
@Composable
private fun manageIcon() = AppIcon(R.drawable.ic_more_vert)

private fun favoriteMenuItemText(): @Composable () -> Unit = { Text("从收藏中移除") }

private fun favoriteMenuItemIcon(): @Composable () -> Unit = { AppIcon(R.drawable.ic_delete) }
