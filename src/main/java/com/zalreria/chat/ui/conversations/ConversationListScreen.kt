package com.zalreria.chat.ui.conversations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.remember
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
import com.zalreria.chat.ui.ConnectionLabel
import com.zalreria.chat.ui.formatListTime
import com.zalreria.chat.ui.messageSummary
import com.zalreria.chat.ui.rememberShowConnecting

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationListScreen(
    viewModel: ConversationListViewModel,
    onOpenConversation: (Conversation) -> Unit,
    onSearch: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val connecting = rememberShowConnecting(state.connection)
    val snackbarHost = remember { SnackbarHostState() }

    // Errors only go to the snackbar while the list is shown; an empty list shows them inline.
    LaunchedEffect(state.error) {
        // Copied to a local because the delegated state property can't be smart-cast. The effect
        // restarts only when the error value changes, so an equal error reported twice in a row is
        // not shown again.
        val error = state.error
        if (state.conversations.isNotEmpty() && error != null) snackbarHost.showSnackbar(error)
    }

    // Fires on every return to the foreground and on first reaching the resumed state, so the list
    // reloads after coming back from a conversation.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("聊天")
                        ConnectionLabel(connecting = connecting)
                    }
                },
                actions = {
                    IconButton(onClick = onSearch) { Icon(Icons.Outlined.Search, contentDescription = "搜索") }
                    IconButton(onClick = onOpenProfile) { Icon(Icons.Outlined.AccountCircle, contentDescription = "个人") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.loading && state.conversations.isNotEmpty(),
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Branch order matters: a non-empty list always wins, so stale rows stay visible while
            // a reload runs or after it fails, and the full-screen spinner, error and empty states
            // only appear when there is nothing to show.
            when {
                state.conversations.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    // Stable ids keep each row's identity across reorders, which animateItem
                    // needs. Duplicate ids in one list make LazyColumn throw.
                    items(state.conversations, key = { it.id }) { conversation ->
                        ConversationRow(
                            conversation = conversation,
                            onClick = { onOpenConversation(conversation) },
                            modifier = Modifier.animateItem(),
                        )
                        HorizontalDivider(Modifier.padding(start = 72.dp))
                    }
                }
                // Only reached with an empty list; with rows present the pull-to-refresh indicator
                // shows loading instead, since its isRefreshing also requires a non-empty list.
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.error != null -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The null check above doesn't smart-cast a delegated property, hence orEmpty.
                    Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error)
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
                    FilledTonalButton(onClick = onSearch) {
                        Icon(Icons.Outlined.Search, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("找朋友")
                    }
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(conversation: Conversation, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clickable comes before padding so the vertical padding is part of the touch area.
    ListItem(
        modifier = modifier.clickable(onClick = onClick).padding(vertical = 4.dp),
        leadingContent = { Avatar(conversation.peer.displayName, size = 48.dp) },
        headlineContent = { Text(conversation.peer.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(
                preview(conversation),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailingContent = { Text(formatListTime(conversation.lastActivityAt), style = MaterialTheme.typography.labelSmall) },
    )
}

private fun preview(c: Conversation): String {
    val message = c.lastMessage ?: return "还没有消息"
    if (message.recalled) {
        // Any sender other than the peer is reported as the current user's own recall.
        return if (message.senderId == c.peer.id) "对方撤回了一条消息" else "你撤回了一条消息"
    }
    // Newlines become spaces so the one-line preview isn't cut off at the first line break.
    return messageSummary(message.kind, message.text).replace('\n', ' ')
}
