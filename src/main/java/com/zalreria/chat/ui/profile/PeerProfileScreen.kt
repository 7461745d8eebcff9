/*
 * Shows another user's profile (avatar, display name, username and an optional error) with two
 * buttons that ask the view model to open a regular or a secret conversation. Everything shown
 * comes from viewModel.state. When that state's opened field holds a conversation, the effect
 * passes it to onOpenChat and then calls viewModel.onNavigated. Both buttons stay disabled while
 * state.opening is true.
 */
package com.zalreria.chat.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalreria.chat.R
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.Avatar
import com.zalreria.chat.ui.BackButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeerProfileScreen(
    viewModel: PeerProfileViewModel,
    onBack: () -> Unit,
    onOpenChat: (Conversation) -> Unit
) {
    // Collection pauses when the lifecycle drops below the default minimum state, so the screen
    // reads the latest state value on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on state.opened, so the effect restarts each time that value changes; a null value
    // ends it at once without navigating.
    LaunchedEffect(state.opened) {
        val conversation = state.opened ?: return@LaunchedEffect
        onOpenChat(conversation)
        // Runs only after onOpenChat has received the conversation, so the view model is told of
        // navigation only once it has been requested.
        viewModel.onNavigated()
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("用户资料") }, navigationIcon = { BackButton(onBack) }) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Avatar(state.user, Modifier.padding(top = 24.dp), size = 88.dp)
            Text(state.user.displayName, style = MaterialTheme.typography.headlineSmall)
            Text("用户名：${state.user.username}", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The error line takes space only while state.error is non-null.
            state.error?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
            }
            // Disabling on state.opening stops repeated taps from starting a second open request
            // before the first finishes.
            Button(
                onClick = viewModel::openChat,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.opening
            ) {
                // The spinner replaces both icon and label, while the fixed 52dp height keeps the
                // button from changing size.
                if (state.opening) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    AppIcon(R.drawable.ic_chat_bubble)
                    Text("发消息", modifier = Modifier.padding(start = 8.dp))
                }
            }
            // Same guard as the button above: one open request at a time.
            OutlinedButton(
                onClick = viewModel::openSecretChat,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.opening
            ) {
                // Unlike the first button, this one shows no spinner, so its disabled look is the
                // only sign that a request is running.
                Text(text = "发起加密聊天")
            }
        }
    }
}
