/*
 * Derives chat bubble colours from the theme's surface brightness, and builds a bubble's corner
 * shape from which side sent it and its place in a message group. The colours read theme state,
 * while the shape depends only on its two arguments.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.zalreria.chat.R
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.media.VoiceMediaCache
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.errorReason
import com.zalreria.chat.ui.formatClock
import com.zalreria.chat.ui.formatDuration
import com.zalreria.chat.ui.messageSummary
import com.zalreria.chat.ui.stickers.StickerImage
import com.zalreria.chat.ui.stickers.stickerDescription
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.delay

// Picks bubble colours for a dark or a light surface.
@Composable
private fun bubbleColors(): BubbleColors {
    val cs = MaterialTheme.colorScheme
    // A luminance under 0.5 counts as a dark surface, so a near-black surface takes this branch.
    return if (cs.surface.luminance() < 0.5f) {
        BubbleColors(
            cs.primaryContainer,
            cs.surfaceContainerHigh,
            Color.Black.copy(alpha = 0.20f),
            cs.surfaceContainerHighest,
            false
        )
    } else {
        BubbleColors(
            cs.primaryContainer,
            cs.surfaceContainerLowest,
            Color.White.copy(alpha = 0.55f),
            cs.surfaceContainerHigh,
            true
        )
    }
}

// Corner rounding by group position: the corners joining neighbouring
// bubbles of the group are tight; the rest are large.
fun bubbleShape(mine: Boolean, position: GroupPosition): RoundedCornerShape {
    val large = 18.dp
    val tight = 6.dp
    val topStart = large
    // For mine, FIRST is tight only at bottom-end, MIDDLE is tight at top-end and bottom-end, and
    // LAST is tight only at top-end. Any other position keeps all four corners at 18.dp.
    val topEnd = if (position == GroupPosition.MIDDLE || position == GroupPosition.LAST) tight else large
    val bottomEnd = if (position == GroupPosition.FIRST || position == GroupPosition.MIDDLE) tight else large
    val bottomStart = large
    // "mine" has its tight corners on the end side;
    // "other" mirrors them onto the start side.
    return if (mine) RoundedCornerShape(
        topStart = topStart, topEnd = topEnd,
        bottomStart = bottomStart, bottomEnd = bottomEnd
    ) else RoundedCornerShape(
        topStart = topEnd, topEnd = topStart,
        bottomStart = bottomEnd, bottomEnd = bottomStart
    )
}

/*
 * Holds bubble and quote colors for own and peer messages, plus a peer shadow flag.
 */
private data class BubbleColors(
    val mine: Color,
    val peer: Color,
    val mineQuote: Color,
    val peerQuote: Color,
    val peerShadow: Boolean
)

/*
 * Draws one chat message row. System messages and recalled messages become centred grey labels and
 * return early, before any menu or gesture state is created. Every other kind is wrapped in a
 * bubble whose shape, colour and shadow depend on the sender side and on its position in the
 * group. Long presses from every kind go through one remembered callback. That callback asks the
 * menu which actions apply, and a non-empty result is stored in state that opens a dropdown
 * anchored to the bubble. A status line, with an optional retry button, sits under the bubble.
 */
/**
 * The bubble body, colours and shape are derived per call. Only the open-menu state and the
 * long-press callback survive recompositions.
 */
@Composable
fun MessageBubble(
    item: ChatItem,
    position: GroupPosition,
    peerName: String,
    imageLoader: ImageLoader,
    imageUrl: (Long) -> String,
    stickerUrl: (String) -> String,
    onOpenSticker: (String) -> Unit,
    playing: Boolean,
    voiceLoading: Boolean,
    onPlay: () -> Unit,
    onRetry: () -> Unit,
    onOpenImage: (Any) -> Unit,
    menu: MessageMenu,
    onQuoteClick: (String) -> Unit,
    voiceMedia: VoiceMediaCache,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // A message that carries system text shows only that text, with no bubble, menu or status
    // line.
    item.systemText?.let { text ->
        Text(
            text,
            modifier = modifier.fillMaxWidth().padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
        return
    }
    // The recall notice is chosen in a fixed order: own message first, then group (naming the
    // sender or falling back to a generic member label), else the peer.
    if (item.recalled) {
        val recallText = if (item.mine) {
            "你撤回了一条消息"
        } else if (item.group) {
            "${item.sender?.displayName ?: "群成员"}撤回了一条消息"
        } else {
            "对方撤回了一条消息"
        }
        Text(
            recallText,
            modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
        return
    }
    // Actions of the open long-press menu; null while the menu is closed.
    var menuActions by remember { mutableStateOf<MessageActions?>(null) }
    val haptic = LocalHapticFeedback.current
    // The lambda is remembered on menu and haptic, so gesture handlers receive the same instance
    // until either changes. When no action is available it does nothing, with no vibration and no
    // menu.
    val longPress = remember(menu, haptic) {
        {
            val actions = menu.actions()
            if (actions.any) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                menuActions = actions
            }
        }
    }
    // The pointer input below is keyed on Unit, so it reads the long-press
    // callback through this updated state.
    val currentLongPress by rememberUpdatedState(longPress)
    val colors = bubbleColors()
    val shape = bubbleShape(item.mine, position)
    val containerColor = if (item.mine) colors.mine else colors.peer
    // The body is wrapped once so that every kind renders the quote and header with the
    // side-appropriate quote colour and the same long-press handler.
    val bodyContent: @Composable () -> Unit = {
        QuoteHeader(item, peerName, if (item.mine) colors.mineQuote else colors.peerQuote, onQuoteClick, longPress)
    }
    // The width is capped at 300dp. A shadow is added only to peer bubbles, and only when the
    // colour scheme asks for one.
    val surfaceModifier = Modifier
        .widthIn(max = 300.dp)
        .let { base -> if (!item.mine && colors.peerShadow) base.shadow(1.dp, shape) else base }
    // End alignment for own messages keeps the bubble, menu and status line on the sender's side.
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (item.mine) Alignment.End else Alignment.Start,
    ) {
        // The Box makes the dropdown below anchor to the bubble rather than to the whole row.
        Box {
            when (item.kind) {
                // Image bubbles leave tap, long press and retry handling to imageBubble, which
                // receives the same callbacks.
                MessageKind.IMAGE -> Surface(surfaceModifier, shape = shape, color = containerColor) {
                    ImageWithQuote(item, imageLoader, imageUrl, onOpenImage, longPress, onRetry, bodyContent)
                }
                // Clipping comes before combinedClickable so the press ripple follows the bubble
                // shape. A tap toggles playback and a long press opens the menu.
                MessageKind.VOICE -> Surface(
                    surfaceModifier
                        .clip(shape)
                        .combinedClickable(
                            role = Role.Button,
                            onLongClickLabel = "消息操作",
                            onLongClick = longPress,
                            onClick = onPlay,
                        )
                        .semantics {
                            // The label says "stop" while loading or playing and "play" otherwise,
                            // followed by whole seconds rounded up. For example, 1500 ms gives
                            // ceil(1.5) = 2, and a null duration gives 0.
                            contentDescription =
                                (if (voiceLoading || playing) "停止语音，" else "播放语音，") +
                                    "${ceil((item.durationMs ?: 0L) / 1000.0).toInt()} 秒"
                        },
                    shape = shape,
                    color = containerColor,
                ) {
                    Column(modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)) {
                        bodyContent()
                        VoiceContent(item, playing, voiceLoading, voiceMedia, visible)
                    }
                }
                // Stickers have no bubble of their own. A rounded surface appears only to hold a
                // quote, and the sticker is drawn beneath it.
                MessageKind.STICKER -> Column(
                    horizontalAlignment = if (item.mine) Alignment.End else Alignment.Start,
                ) {
                    if (item.quote != null) {
                        Surface(surfaceModifier, shape = RoundedCornerShape(14.dp), color = containerColor) {
                            Box(Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp)) {
                                bodyContent()
                            }
                        }
                    }
                    StickerContent(
                        item,
                        imageLoader,
                        stickerUrl,
                        visible,
                        { currentLongPress() },
                        onOpenSticker,
                    )
                }
                else -> Surface(
                    surfaceModifier
                        .pointerInput(Unit) {
                            // Because this detector is keyed on Unit and never restarts, it calls
                            // through currentLongPress to reach the latest callback.
                            detectTapGestures(
                                onLongPress = { currentLongPress() },
                            )
                        }
                        .semantics {
                            // This exposes the long press to accessibility services under the same
                            // label. Returning true reports the action as handled.
                            onLongClick("消息操作") {
                                longPress()
                                true
                            }
                        },
                    shape = shape,
                    color = containerColor,
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) {
                        bodyContent()
                        // The text is replaced by messageSummary for the kind. The send metadata
                        // is laid out alongside it.
                        TextWithMeta(messageSummary(item.kind, item.text)) { MessageMeta(item, false) }
                    }
                }
            }
            // The menu exists only while actions are stored, so expanded is always true.
            // Dismissing it clears the state, which removes it.
            menuActions?.let { actions ->
                DropdownMenu(
                    expanded = true,
                    onDismissRequest = { menuActions = null },
                ) {
                    // Closes the menu, then runs the chosen action.
                    fun choose(action: () -> Unit) {
                        // The state is cleared before the action runs, so the menu is already
                        // closed when the action's effects arrive.
                        menuActions = null
                        action()
                    }
                    // Each item appears only when its flag in the stored actions is set. An action
                    // set with all flags false never reaches this point, because longPress skips
                    // it.
                    if (actions.reply) DropdownMenuItem(
                        text = replyLabel,
                        onClick = { choose(menu.onReply) },
                        leadingIcon = replyIcon,
                    )
                    if (actions.copy) DropdownMenuItem(
                        text = copyLabel,
                        onClick = { choose(menu.onCopy) },
                        leadingIcon = copyIcon,
                    )
                    if (actions.recall) DropdownMenuItem(
                        text = recallLabel,
                        onClick = { choose(menu.onRecall) },
                        leadingIcon = recallIcon,
                    )
                    if (actions.favorite) DropdownMenuItem(
                        text = addToStickersLabel,
                        onClick = { choose(menu.onFavorite) },
                        leadingIcon = addToStickersIcon,
                    )
                    if (actions.delete) DropdownMenuItem(
                        text = deleteLabel,
                        onClick = { choose(menu.onDelete) },
                        leadingIcon = deleteIcon,
                    )
                }
            }
        }
        // statusLabel yields a label and an error flag. A null result means no status line and no
        // retry button.
        statusLabel(item)?.let { (label, error) ->
            if (item.status == SendStatus.FAILED && item.mediaId == null && item.localMediaPath != null) {
                TextButton(onClick = onRetry, content = uploadFailedRetryContent)
            }
            // The label uses the error colour when the flag is set and is capped at the bubble's
            // 300dp width.
            Text(
                label,
                modifier = Modifier.padding(start = 4.dp, top = 3.dp, end = 4.dp).widthIn(max = 300.dp),
                color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/*
 * Builds pieces of a chat message bubble in Compose. An optional quote header scrolls to the
 * quoted message. Media content can show that quote above the image. A custom layout places text
 * next to its meta element. The MutableState<MessageActions?> helpers read the pending actions or
 * clear them before running a chosen one.
 */
private fun MutableState<MessageActions?>.read(): MessageActions? = value
/**
 * Draws nothing when the item has no quote. Otherwise it keys the scroll callback on onQuoteScroll
 * and the quote, so Quote gets the same lambda until either changes.
 */
@Composable
private fun QuoteHeader(
    item: ChatItem,
    peerName: String,
    background: Color,
    onQuoteScroll: (String) -> Unit,
    onLongClick: () -> Unit
) {
    item.quote?.let { q ->
        val scroll = remember(onQuoteScroll, q) { { onQuoteScroll(q.clientId) } }
        Quote(q, peerName, background, scroll, onLongClick)
    }
}
/**
 * Only when the item has a quote, adds 4.dp padding and a quote box above the image, and passes
 * that same fact to ImageContent.
 */
@Composable
private fun ImageWithQuote(
    item: ChatItem,
    imageLoader: ImageLoader,
    imageUrl: (Long) -> String,
    onOpenImage: (Any) -> Unit, openMenu: () -> Unit, onRetry: () -> Unit,
    quoteContent: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.padding(if (item.quote != null) 4.dp else 0.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Quote header inside the media bubble.
        if (item.quote != null) Box(
            modifier = Modifier.padding(start = 2.dp, top = 2.dp, end = 2.dp),
            contentAlignment = Alignment.TopStart
        ) { quoteContent() }
        ImageContent(item, imageLoader, imageUrl, item.quote != null, onOpenImage,
            openMenu, onRetry)
    }
}
/**
 * Clears the pending actions before running act, so act sees the state already null.
 */
private fun MutableState<MessageActions?>.chooseAction(act: () -> Unit){
    value = null; act()
}

// Places the meta beside the last text line when it fits, otherwise below the text.
@Composable
private fun TextWithMeta(text: String, meta: @Composable () -> Unit) {
    // A plain array holding one result across recompositions. onTextLayout writes it when the text
    // is measured, and the measure policy reads it.
    val textLayout = remember { arrayOfNulls<TextLayoutResult>(1) }
    Layout(
        content = { Text(text, style = MaterialTheme.typography.bodyLarge, onTextLayout = { textLayout[0] = it }); meta() },
        measurePolicy = remember(textLayout) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                    // The text may shrink below minWidth, and the meta is measured unconstrained.
                    // Measuring the text fills textLayout[0] before the next line reads it.
                    val timelinePadding = 8.dp.roundToPx(); val text = measurables.first().measure(constraints.copy(minWidth = 0)); val timeline = measurables[1].measure(Constraints())
                    // Uses the last line's visual width, rounded up. It falls back to the full
                    // text width when there is no layout or no lines.
                    val lastLineWidth = textLayout[0]?.takeIf { it.lineCount != 0 }?.let { with(it) { ceil(getLineRight(lineCount - 1) - getLineLeft(lineCount - 1)).toInt() } } ?: text.width
                    val fitMeta = lastLineWidth + timelinePadding + timeline.width <= constraints.maxWidth
                    val width = (if (fitMeta) max(text.width, lastLineWidth + timelinePadding + timeline.width) else max(text.width, timeline.width)).coerceIn(constraints.minWidth, constraints.maxWidth)
                    // Side by side takes the taller of the two. Otherwise the meta is stacked
                    // under the text.
                    val height = if (fitMeta) max(text.height, timeline.height) else text.height + timeline.height
                    // The meta always sits in the bottom-right corner.
                    return layout(width, height) { text.place(0, 0); timeline.place(width - timeline.width, height - timeline.height) }
                }
            }
        }
    )
}

@Composable
private fun MessageMeta(item: ChatItem, overlay: Boolean) {
    // 自毁消息：每 500ms 刷新一次本地时钟，用于显示剩余秒数
    val expiresAt = item.expiresAt
    // The clock is keyed on expiresAt, so a new expiry time resets it to the current time. With no
    // expiry it keeps its first value, because the effect below returns at once.
    val nowMs = remember(expiresAt) { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever expiresAt changes. Leaving composition cancels it at delay,
    // which is the only way the endless loop ends.
    LaunchedEffect(expiresAt) {
        if (item.expiresAt == null) return@LaunchedEffect
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            delay(500)
        }
    }
    // In overlay mode every label and icon is white. The read tick and the failure icon override
    // this only when not in overlay.
    val color = if (overlay) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Remaining time is clamped at zero, then rounded up to whole seconds: 1500 ms left gives
        // (1500+999)/1000 = 2, 1 ms gives 1, and a past expiry gives 0.
        item.expiresAt?.let { expires ->
            val remainSec = ((expires - nowMs.longValue).coerceAtLeast(0L) + 999) / 1000
            Text("$remainSec 秒", color = color, style = MaterialTheme.typography.labelSmall)
        }
        item.sentAt?.let {
            Text(formatClock(it), color = color, style = MaterialTheme.typography.labelSmall)
        }
        // Send status is drawn only for the user's own messages.
        if (item.mine) {
            when (item.status) {
                // While an upload is in progress, the sending clock icon is suppressed.
                SendStatus.SENDING -> if (!item.uploading) {
                    AppIcon(R.drawable.ic_schedule, Modifier.size(14.dp), "发送中", color)
                }
                SendStatus.SENT -> {
                    AppIcon(
                        if (item.read) R.drawable.ic_done_all else R.drawable.ic_check,
                        Modifier.size(16.dp),
                        if (item.read) "已读" else "已发送",
                        if (item.read && !overlay) MaterialTheme.colorScheme.tertiary else color
                    )
                }
                SendStatus.FAILED -> AppIcon(R.drawable.ic_error, Modifier.size(14.dp), "发送失败",
                    if (overlay) Color.White else MaterialTheme.colorScheme.error)
                // A message with no status shows no icon.
                null -> {}
            }
        }
    }
}

/*
 * Renders an image chat message in a Box: it picks a local file or a remote URL as the source,
 * loads it through the shared Coil ImageLoader, and overlays the message meta in a corner. A retry
 * counter feeds both the remembered request and the key around the image, so tapping the error
 * button drops the failed load and starts a fresh one. Taps open the image and long presses open
 * the message menu.
 */
/** 图片消息：本地预览 / 远程 URL；加载中占位；失败显示重试。 */
@Composable
private fun ImageContent(
    item: ChatItem,
    imageLoader: ImageLoader,
    imageUrl: (Long) -> String,
    rounded: Boolean,
    onOpenImage: (Any) -> Unit,
    openMenu: () -> Unit,
    onRetry: () -> Unit,
) {
    val cid = item.clientId
    // The retry counter is remembered per clientId, so it starts again at zero when this
    // composable shows a different message.
    var attempt by remember(cid) { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    val local = item.localMediaPath
    // A local path wins over mediaId even when both are set; with neither, data is null, there is
    // nothing to load and the click handler is disabled.
    val data: Any? =
        when {
            local != null -> File(local)
            item.mediaId != null -> imageUrl(item.mediaId)
            else -> null
        }
    // Including attempt in the remember keys builds a new request on each retry instead of reusing
    // the one that failed.
    val req =
        remember(data, attempt) {
            ImageRequest.Builder(ctx).data(data).crossfade(true).build()
        }
    Box(contentAlignment = Alignment.TopStart) {
        // 每次重试都换一个 key，让图片重新组合、重新加载
        key(attempt) {
            SubcomposeAsyncImage(
                model = req,
                contentDescription = "聊天图片",
                imageLoader = imageLoader,
                modifier =
                Modifier
                    .widthIn(max = 260.dp)
                    .heightIn(max = 320.dp)
                        .then(if (rounded) Modifier.clip(RoundedCornerShape(14.dp)) else Modifier)
                    .combinedClickable(
                        enabled = data != null,
                        onClickLabel = "查看大图",
                        onLongClickLabel = "消息操作",
                        onLongClick = openMenu,
                    ) {
                        data?.let(onOpenImage)
                    },
                loading = imageLoadingContent,
                error = {
                    Box(Modifier.size(220.dp, 120.dp), contentAlignment = Alignment.Center) {
                        // Secret messages also call onRetry before the counter is bumped, so the
                        // caller's step runs before the reload is triggered.
                        TextButton(onClick = {
                            if (item.secret) onRetry()
                            attempt += 1
                        }, content = imageLoadFailedRetryContent)
                    }
                },
                contentScale = ContentScale.Fit,
            )
        }
        // This dark translucent badge is declared after the image, so it draws on top of it at the
        // bottom end.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        ) { MessageMeta(item, true) }
    }
}

/*
 * Draws a sticker message as a fixed 160 dp tile. The sticker image fills the tile, and the
 * message meta sits in a translucent dark pill in the bottom-right corner. A tap opens the sticker
 * by its id, and a long press opens the message menu. Semantics expose the same two actions to
 * accessibility services.
 */
@Composable
private fun StickerContent(
    item: ChatItem,
    imageLoader: ImageLoader,
    stickerUrl: (String) -> String,
    visible: Boolean,
    openMenu: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // An item with no sticker id renders nothing, because the early return skips the whole tile.
    val id = item.stickerId ?: return
    // pointerInput(Unit) never restarts its gesture block, so taps read onOpen through this state
    // to reach the latest callback.
    val open by rememberUpdatedState(onOpen)

    Box(
        modifier = Modifier
            .size(160.dp)
            // 轻点打开表情包，长按弹出消息菜单。
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = { openMenu() },
                    onTap = { open(id) },
                )
            }
            .semantics {
                contentDescription = stickerDescription(id)
                // Returning true reports the action as handled, both here and for the long click.
                onClick(label = "查看表情包") {
                    open(id)
                    true
                }
                onLongClick(label = "消息操作") {
                    openMenu()
                    true
                }
            },
    ) {
        // The image is composed first, so the meta box below draws on top of it.
        StickerImage(id, imageLoader, stickerUrl, visible, Modifier.fillMaxSize())
        // 时间等信息叠在表情右下角。
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .background(
                    color = Color.Black.copy(alpha = 0.55f),
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
        ) {
            MessageMeta(item, true)
        }
    }
}

/*
 * Renders the body of a voice message inside a chat bubble. The waveform levels are held in
 * remembered state keyed on the media id and local path. A launched effect fills them lazily, only
 * while the bubble is visible, and both the bar color choice and WaveformBars read them. The
 * caller's playing and loading flags drive the crossfading play glyph, the bar color, and whether
 * the duration or a loading text is shown.
 */
// The voice message body: it draws the play state circle, the waveform bars,
// the duration text and the message meta, and it loads the waveform levels
// in a launched effect once the bubble is visible.
@Composable
private fun VoiceContent(
    item: ChatItem,
    playing: Boolean,
    loading: Boolean,
    media: VoiceMediaCache,
    visible: Boolean,
) {
    // The state resets to null whenever the media id or local path changes, so a reused bubble
    // never shows another message's levels.
    val waveform = remember(item.mediaId, item.localMediaPath) { mutableStateOf<List<Float>?>(null) }
    LaunchedEffect(item.mediaId, item.localMediaPath, visible) {
        // Visibility is an effect key, so scrolling away and back relaunches the effect; the null
        // check then skips the fetch once levels are already loaded.
        if (!visible || waveform.value != null) return@LaunchedEffect
        try {
            waveform.value = media.waveform(item.mediaId, item.localMediaPath)
        } catch (error: CancellationException) {
            // Rethrowing lets coroutine cancellation finish when the bubble leaves composition;
            // the general catch below would otherwise swallow it.
            throw error
        } catch (error: Exception) {
            // The waveform is optional; on failure it stays unset and the duration is still shown.
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            // Pairing both flags makes the crossfade animate when either one changes; loading
            // takes precedence over playing.
            Crossfade(
                targetState = loading to playing,
                label = "voice-playback",
                content = voicePlayButtonContent,
            )
        }
        // The bars are outline-variant until levels arrive, outline while idle, and primary while
        // playing or loading.
        val barColor = when {
            waveform.value == null -> MaterialTheme.colorScheme.outlineVariant
            !playing && !loading -> MaterialTheme.colorScheme.outline
            else -> MaterialTheme.colorScheme.primary
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            WaveformBars(levels = waveform.value, color = barColor)
            Row(Modifier.width(128.dp), verticalAlignment = Alignment.CenterVertically) {
                // A missing duration is formatted as zero.
                val duration = if (loading) "下载中…" else formatDuration(item.durationMs ?: 0L)
                Text(
                    text = duration,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The weighted spacer pushes the meta to the far end of the fixed 128 dp row.
                Spacer(Modifier.weight(1f))
                MessageMeta(item, false)
            }
        }
    }
}

/*
 * Builds the quoted-message preview shown inside a chat bubble and the send-status label shown for
 * a message. Quote draws a rounded, tinted panel with a sender line and a one-line summary, and
 * reacts to tap and long press. statusLabel turns an item's status, upload flag, media fields and
 * error code into display text plus an error flag.
 */
@Composable
private fun Quote(
    message: QuotedMessage,
    peerName: String,
    background: Color,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Padding before clip leaves the bottom gap outside the tinted shape, and the inner padding
    // after combinedClickable keeps the whole shape tappable.
    Column(
        modifier = Modifier.padding(bottom = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .combinedClickable(
                onClickLabel = "查看原消息",
                onLongClickLabel = "消息操作",
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Peer quotes use senderName, falling back to peerName when it is null, and own quotes
        // show a fixed label.
        Text(
            if (message.fromPeer) message.senderName ?: peerName else "你",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            quoteSummary(message),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Returns the status text and whether it marks an error, or null when no label is shown.
fun statusLabel(item: ChatItem): Pair<String, Boolean>? = when (item.status) {
    // A SENDING item gets a label only while uploading is true.
    SendStatus.SENDING -> if (item.uploading) "上传中…" to false else null
    // Branch order matters: a local file with no mediaId shows the bare errorReason result, which
    // receives errorCode even when it is null.
    SendStatus.FAILED -> (
        if (item.mediaId == null && item.localMediaPath != null) errorReason(item.errorCode)
        else if (item.errorCode != null) "发送失败，${errorReason(item.errorCode)}"
        else if (item.retryOnReconnect) "发送失败，连接恢复后将自动重新发送"
        else "发送失败，已停止自动重新发送"
    ) to true
    // A null status shows no label, the same as SENT.
    null, SendStatus.SENT -> null
}
