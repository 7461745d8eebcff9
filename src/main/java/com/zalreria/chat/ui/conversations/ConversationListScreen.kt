/*
 * Shows the user's conversation list and routes its actions to ConversationListViewModel and to
 * the navigation callbacks it is given. State flows one way: the view model's state is collected
 * with lifecycle awareness, and each render chooses between the list, a spinner, an inline error
 * with retry, or an empty-state prompt. Load and row-action errors reach a shared snackbar host
 * through two effects, and every resume asks the view model to refresh. Long-pressing a row opens
 * a per-row menu; deleting a secret chat goes through a confirmation dialog held in screen-level
 * state before reaching the view model.
 */
package com.zalreria.chat.ui.conversations

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zalreria.chat.R
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.Avatar
import com.zalreria.chat.ui.AvatarWithPresence
import com.zalreria.chat.ui.ConnectionLabel
import com.zalreria.chat.ui.GroupAvatar
import com.zalreria.chat.ui.formatListTime
import com.zalreria.chat.ui.messageSummary
import com.zalreria.chat.ui.rememberShowConnecting

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationListScreen(
    viewModel: ConversationListViewModel,
    onOpen: (Conversation) -> Unit,
    onNewChat: () -> Unit,
    onProfile: () -> Unit,
    onNewGroup: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so state
    // updates made in the background appear on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val connecting = rememberShowConnecting(state.connection)
    // Remembered so both effects and the Scaffold use one host across recompositions; a new host
    // per recomposition would drop any snackbar already showing.
    val snackbarHost = remember { SnackbarHostState() }
    // The secret chat whose deletion waits for confirmation.
    var ending by remember { mutableStateOf<Conversation?>(null) }

    // Errors only go to the snackbar while the list is shown; an empty list shows them inline.
    LaunchedEffect(state.loadError) {
        // The effect is keyed on the error value, so it reruns only when that value changes; the
        // same message set twice in a row is not shown again.
        val error = state.loadError
        if (state.conversations.isNotEmpty() && error != null) snackbarHost.showSnackbar(error)
    }

    // A failed row action is shown once, then cleared.
    LaunchedEffect(state.actionError) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so noticeShown runs
        // only afterward. Clearing the error to null reruns this effect, which then returns at
        // once.
        val error = state.actionError ?: return@LaunchedEffect
        snackbarHost.showSnackbar(error)
        viewModel.noticeShown()
    }

    // Runs on the first resume and again on every return to the foreground, such as coming back
    // from a chat or the profile screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
        viewModel.loadMe()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("聊天")
                        ConnectionLabel(visible = connecting)
                    }
                },
                actions = {
                    IconButton(onClick = onNewGroup) {
                        AppIcon(
                            R.drawable.ic_add,
                            contentDescription = "新建群聊",
                        )
                    }
                    IconButton(onClick = onProfile) {
                        // The own avatar once the profile is loaded.
                        val me = state.me
                        // Before loadMe has filled state.me, the generic account icon stands in.
                        if (me != null) Avatar(me, size = 32.dp)
                        else Icon(Icons.Outlined.AccountCircle, contentDescription = "个人")
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("查找用户") },
                icon = {
                    AppIcon(
                        R.drawable.ic_person_add,
                    )
                },
                onClick = onNewChat,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.loading && state.conversations.isNotEmpty(),
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Branch order decides what survives a reload: a non-empty list wins over loading and
            // error. With loading true and 3 conversations, the list stays and PullToRefreshBox
            // shows its indicator; with 0 conversations, the centered spinner shows instead. The
            // empty-state prompt appears only when nothing is loading and there is no error.
            when {
                state.conversations.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying items by id lets each row's remembered menu state and its animateItem
                    // placement follow the conversation when the order changes.
                    items(state.conversations, key = { it.id }) { conversation ->
                        ConversationRow(
                            conversation = conversation,
                            typing = conversation.id in state.typing,
                            onClick = { onOpen(conversation) },
                            onEndSecret = { ending = conversation },
                            onToggleMute = { viewModel.toggleMute(conversation) },
                            modifier = Modifier.animateItem(),
                        )
                        // Inset from the start so the divider does not run under the leading
                        // avatar.
                        HorizontalDivider(Modifier.padding(start = 72.dp))
                    }
                }
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.loadError != null -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // state is a delegated property, so the null check in the branch condition
                    // does not smart-cast; orEmpty supplies a non-null String.
                    Text(state.loadError.orEmpty(), color = MaterialTheme.colorScheme.error)
                    // Retry uses the same refresh as pull-to-refresh.
                    TextButton(onClick = viewModel::refresh) { Text("重试") }
                }
                else -> Column(
                    Modifier.align(Alignment.Center).padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppIcon(
                        R.drawable.ic_chat_bubble,
                        Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(20.dp))
                    Text("从一句你好开始", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "找到朋友，发起你的第一段聊天",
                        Modifier.padding(top = 8.dp, bottom = 24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    FilledTonalButton(onClick = onNewChat) {
                        AppIcon(
                            R.drawable.ic_search,
                        )
                        Text("查找用户", modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }

    // The dialog exists only while ending holds a conversation. Every exit path sets it back to
    // null, and confirm clears it before calling endSecret, so the dialog closes whatever that
    // call does.
    ending?.let { conversation ->
        AlertDialog(
            onDismissRequest = { ending = null },
            title = {
                Text("删除加密聊天？")
            },
            confirmButton = {
                TextButton(onClick = { ending = null; viewModel.endSecret(conversation) }) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { ending = null }) {
                    Text("取消")
                }
            },
        )
    }
}

/**
 * Draws one conversation row with its long-press menu. The menu state is local to the row; it only
 * reports choices through onToggleMute and onEndSecret, and the screen decides what follows.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationRow(
    conversation: Conversation,
    typing: Boolean,
    onClick: () -> Unit,
    onEndSecret: () -> Unit,
    onToggleMute: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Long press opens the row's menu: mute for every row, deletion for secret chats.
    var menu by remember { mutableStateOf(false) }
    // A null peer selects the group avatar, keyed by the conversation id; otherwise the peer's
    // avatar shows their presence.
    val peer = conversation.peer
    // The Box makes the DropdownMenu anchor to this row rather than to the list.
    Box(modifier) {
    ListItem(
        modifier = Modifier
            .combinedClickable(onClick = onClick, onLongClick = { menu = true })
            .padding(vertical = 4.dp),
        leadingContent = {
            if (peer == null) GroupAvatar(conversation.id, conversation.group, size = 48.dp)
            else AvatarWithPresence(peer, conversation.peerPresence.online, size = 48.dp)
        },
        headlineContent = { Text(conversation.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(
                if (typing) "正在输入…" else preview(conversation),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (typing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // formatListTime turns lastActivityAt into the short time label under the row's
                // trailing edge.
                Text(formatListTime(conversation.lastActivityAt), style = MaterialTheme.typography.labelSmall)
                // No badge for zero unread. Any positive count is printed as is, so 120 shows as
                // 120.
                if (conversation.unreadCount > 0) Badge { Text(conversation.unreadCount.toString()) }
            }
        },
    )
    // Each item closes the menu before running its action, so the menu is gone even when the
    // action opens the confirmation dialog.
    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
        DropdownMenuItem(
            text = { Text(if (conversation.muted) "取消免打扰" else "消息免打扰") },
            onClick = { menu = false; onToggleMute() },
        )
        // Only secret chats get the delete item; muting is offered on every row, with its label
        // following the current muted flag.
        if (conversation.secret) DropdownMenuItem(
            text = {
                Text("删除加密聊天")
            },
            leadingIcon = {
                AppIcon(
                    R.drawable.ic_delete,
                )
            },
            onClick = { menu = false; onEndSecret() },
        )
    }
    }
}

/**
 * Builds the single-line preview text, checking in order: a secret chat's local preview, then
 * whether there is a last message, then whether it was recalled, then a summary of its kind and
 * text.
 */
private fun preview(c: Conversation): String {
    // A secret chat's content is known only on this device.
    if (c.secret) c.localPreview?.let { return it.replace('\n', ' ') }
    // A secret chat with a null localPreview falls through to here like any other chat.
    val message = c.lastMessage ?: return "还没有消息"
    // A recalled message shows only who recalled it, chosen by isMine, never its content.
    if (message.recalled) {
        return if (!c.isMine(message)) "对方撤回了一条消息" else "你撤回了一条消息"
    }
    // Newlines become spaces so multi-line content reads as one line before the ellipsis, for
    // example a text of hi, newline, there shows as hi there.
    return messageSummary(message.kind, message.text).replace('\n', ' ')
}
