/*
 * Draws one chat message row. System messages and recalled messages become centred grey labels and
 * return early, before any menu or gesture state is created. Every other kind is wrapped in a
 * bubble whose shape, colour and shadow depend on the sender side and on its position in the
 * group. Long presses from every kind go through one remembered callback. That callback asks the
 * menu which actions apply, and a non-empty result is stored in state that opens a dropdown
 * anchored to the bubble. A status line, with an optional retry button, sits under the bubble.
 */
package com.zalreria.chat.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.media.VoiceMediaCache
import com.zalreria.chat.ui.messageSummary
import kotlin.math.ceil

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
        bubbleBody(item, peerName, if (item.mine) colors.mineQuote else colors.peerQuote, onQuoteClick, longPress)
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
                    imageBubble(item, imageLoader, imageUrl, onOpenImage, longPress, onRetry, bodyContent)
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
                        text = { Text("回复") },
                        onClick = { choose(menu.onReply) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Reply, contentDescription = null) },
                    )
                    if (actions.copy) DropdownMenuItem(
                        text = { Text("复制") },
                        onClick = { choose(menu.onCopy) },
                        leadingIcon = { Icon(Icons.Outlined.ContentCopy, contentDescription = null) },
                    )
                    if (actions.recall) DropdownMenuItem(
                        text = { Text("撤回") },
                        onClick = { choose(menu.onRecall) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Undo, contentDescription = null) },
                    )
                    if (actions.favorite) DropdownMenuItem(
                        text = { Text("收藏") },
                        onClick = { choose(menu.onFavorite) },
                        leadingIcon = { Icon(Icons.Outlined.StarBorder, contentDescription = null) },
                    )
                    if (actions.delete) DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = { choose(menu.onDelete) },
                        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                    )
                }
            }
        }
        // statusLabel yields a label and an error flag. A null result means no status line and no
        // retry button.
        statusLabel(item)?.let { (label, error) ->
            if (item.status == SendStatus.FAILED && item.mediaId == null && item.localMediaPath != null) {
                TextButton(onClick = onRetry) { Text("重试") }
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
