/*
 * Lets the user find another user by username: a search field whose text lives here and goes to
 * the view model on every change, a progress bar while a search runs, the failure text, and the
 * results as tappable rows. A tap hands the user to onStartChat.
 */
package com.zalreria.chat.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalreria.chat.R
import com.zalreria.chat.data.model.User
import com.zalreria.chat.ui.AppIcon
import com.zalreria.chat.ui.Avatar
import com.zalreria.chat.ui.BackButton

/** 查找用户：按用户名搜索，点选结果交给 [onStartChat]。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserSearchScreen(
    viewModel: UserSearchViewModel,
    onBack: () -> Unit,
    onStartChat: (User) -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The state's query changes only when a search succeeds, so the field keeps its own text.
    var text by rememberSaveable { mutableStateOf("") }

    Scaffold(
        topBar = { TopAppBar(title = { Text("查找用户") }, navigationIcon = { BackButton(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    viewModel.search(it)
                },
                label = { Text("搜索用户名") },
                leadingIcon = { AppIcon(R.drawable.ic_search) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // A fixed 4dp box, so the list does not shift when a search starts or ends.
            Box(Modifier.fillMaxWidth().height(4.dp)) {
                if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            state.error?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            if (state.query.isNotEmpty() && state.results.isEmpty() && !state.loading) {
                Text(
                    "未找到用户",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(state.results, key = { it.id }) { user ->
                    ListItem(
                        headlineContent = { Text(user.displayName) },
                        supportingContent = { Text("@${user.username}") },
                        leadingContent = { Avatar(user) },
                        modifier = Modifier.clickable { onStartChat(user) },
                    )
                }
            }
        }
    }
}
