/*
 * The two group-management screens. MemberPickerScreen picks users for a new group (with its
 * title) or for an existing one and reports the group id once the view model has created or
 * invited. GroupDetailsScreen shows a group's header, mute switch and members and runs rename,
 * avatar delete, member removal, leave and dissolve through confirmation dialogs. Both only draw
 * view-model state; notices go to a snackbar and are cleared once shown. The fixed texts and icons
 * are the lambdas of GroupManagementScreensSingletons.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalreria.chat.data.model.User
import com.zalreria.chat.ui.Avatar
import com.zalreria.chat.ui.BackButton
import com.zalreria.chat.ui.GroupAvatar
import com.zalreria.chat.ui.profile.EditableAvatar
import com.zalreria.chat.ui.profile.avatarPicker

/**
 * Picks members for a new group ([MemberPickerViewModel.groupId] null) or for an existing one.
 * A blank search shows the users picked so far, so they can be unpicked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemberPickerScreen(
    viewModel: MemberPickerViewModel,
    onBack: () -> Unit,
    onGroupReady: (Long) -> Unit,
) {
    val singletons = GroupManagementScreensSingletons
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val creating = viewModel.groupId == null

    // The id arrives once the group is created or the invite went through.
    LaunchedEffect(state.createdGroupId) { state.createdGroupId?.let(onGroupReady) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (creating) "新建群聊" else "添加成员") },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    TextButton(onClick = viewModel::submit, enabled = !state.busy && !state.preparing) {
                        Text(if (creating) "创建（${state.selected.size}）" else "添加（${state.selected.size}）")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            if (creating) {
                OutlinedTextField(
                    value = state.title,
                    onValueChange = viewModel::title,
                    label = singletons.groupTitleLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            OutlinedTextField(
                value = state.query,
                onValueChange = viewModel::query,
                placeholder = singletons.searchPlaceholder,
                leadingIcon = singletons.searchIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            state.error?.let { error ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    // Only the failed load of the existing members can be retried from here.
                    if (state.preparing) TextButton(onClick = viewModel::loadExisting, content = singletons.membersRetryLabel)
                }
            }
            val users = if (state.query.isBlank()) state.selected else state.results
            LazyColumn(Modifier.fillMaxSize()) {
                items(users.size, key = { users[it].id }) { index ->
                    MemberPickerItem(users, index, viewModel, stateDelegate)
                }
                if (state.searching) item {
                    CircularProgressIndicator(Modifier.padding(vertical = 20.dp))
                } else if (state.query.isNotBlank() && users.isEmpty()) item(content = singletons.noUsersFoundItem)
            }
        }
    }
}

// One row of the member picker list: members already in the group are shown checked and disabled.
@Composable
private fun LazyItemScope.MemberPickerItem(
  items: List<User>,
  index: Int,
  viewModel: MemberPickerViewModel,
  state: State<MemberPickerState>
) {
  // Throws if index is outside items' bounds.
  val user = items[index]
  val alreadyIn = state.value.existing.contains(user.id)
  // Selection is matched by id, so a different User object with the same id still shows checked.
  val selected = state.value.selected.any { it.id == user.id }
  // While busy, every row is disabled, not just existing members.
  val rowEnabled = !state.value.busy && !alreadyIn
  // Keyed on viewModel and user, the same click handler is reused across recompositions until
  // either changes.
  val onRowClick = remember(viewModel, user) { { viewModel.toggle(user) } }

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(enabled = rowEnabled, onClick = onRowClick)
      .padding(vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Avatar(user)
    // Weight 1f gives the text column the leftover width, so long names are cut with an ellipsis
    // instead of pushing the checkbox out.
    Column(
      modifier = Modifier
        .weight(1f)
        .padding(start = 12.dp),
    ) {
      Text(
        text = user.displayName,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Text(
        text = if (alreadyIn) "已在群中" else "@${user.username}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // Null onCheckedChange makes the checkbox display-only; taps reach the row's clickable.
    Checkbox(
      checked = alreadyIn || selected,
      onCheckedChange = null, // row click handles toggle
      enabled = rowEnabled,
    )
  }
}

/**
 * Group details. Loads on entry and calls [onLeft] once the group is left, dissolved for us or
 * gone. The owner removes members by long-pressing their rows.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun GroupDetailsScreen(
    viewModel: GroupDetailsViewModel,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onAddMembers: () -> Unit,
    onOpenMember: (User) -> Unit,
) {
    val singletons = GroupManagementScreensSingletons
    val state by viewModel.state.collectAsStateWithLifecycle()
    val myId by viewModel.myId.collectAsStateWithLifecycle()
    val snackbarHost = remember { SnackbarHostState() }
    var deletingAvatar by remember { mutableStateOf(false) }
    // The title being edited; the rename dialog shows while it is non-null.
    var renaming by remember { mutableStateOf<String?>(null) }
    var ending by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<User?>(null) }
    val group = state.info
    val owner = group != null && group.ownerId == myId
    // A dissolved group can still be looked at, but no longer changed.
    val open = group != null && group.endedAt == null && !state.busy

    // As on the own profile: pick, crop and compress, then upload; its messages go to the snackbar.
    val avatarPicker = avatarPicker(viewModel::uploadAvatar, viewModel::showNotice)

    // The view model loads nothing by itself.
    LaunchedEffect(Unit) { viewModel.refresh() }
    LaunchedEffect(state.left) { if (state.left) onLeft() }
    LaunchedEffect(state.notice) {
        val notice = state.notice ?: return@LaunchedEffect
        snackbarHost.showSnackbar(notice)
        viewModel.noticeShown()
    }

    if (deletingAvatar) {
        AlertDialog(
            onDismissRequest = { deletingAvatar = false },
            title = singletons.deleteAvatarTitle,
            text = singletons.deleteAvatarText,
            dismissButton = { TextButton(onClick = { deletingAvatar = false }, content = singletons.deleteAvatarCancelLabel) },
            confirmButton = {
                TextButton(onClick = { deletingAvatar = false; viewModel.deleteAvatar() }, content = singletons.deleteAvatarConfirmLabel)
            },
        )
    }
    renaming?.let { title ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = { TextButton(onClick = { renaming = null; viewModel.rename(title) }, content = singletons.renameSaveLabel) },
            dismissButton = { TextButton(onClick = { renaming = null }, content = singletons.renameCancelLabel) },
            title = singletons.renameTitle,
            text = {
                OutlinedTextField(
                    value = title,
                    onValueChange = { renaming = it },
                    label = singletons.renameFieldLabel,
                    singleLine = true,
                )
            },
        )
    }
    if (ending) {
        AlertDialog(
            onDismissRequest = { ending = false },
            title = { Text(if (owner) "解散群聊？" else "退出群聊？") },
            dismissButton = { TextButton(onClick = { ending = false }, content = singletons.endGroupCancelLabel) },
            confirmButton = {
                TextButton(onClick = { ending = false; if (owner) viewModel.dissolve() else viewModel.leave() }) {
                    Text(if (owner) "解散" else "退出", color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
    removing?.let { member ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = singletons.removeMemberTitle,
            text = { Text("将把${member.displayName}移出群聊。") },
            dismissButton = { TextButton(onClick = { removing = null }, content = singletons.removeMemberCancelLabel) },
            confirmButton = { TextButton(onClick = { removing = null; viewModel.remove(member) }, content = singletons.removeMemberConfirmLabel) },
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = singletons.groupDetailsTitle, navigationIcon = { BackButton(onBack) }) },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                group != null -> LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        ListItem(
                            modifier = Modifier.clickable(enabled = open, onClickLabel = "修改群名") { renaming = group.title },
                            leadingContent = {
                                EditableAvatar(open, state.avatarBusy || avatarPicker.preparing, "更换群头像", avatarPicker::pick) {
                                    GroupAvatar(group.id, group.summary, size = 56.dp)
                                }
                            },
                            headlineContent = { Text(group.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            supportingContent = { Text("${group.members.size} 位成员") },
                        )
                    }
                    if (open && group.avatarVersion != null) item {
                        DetailsRow("删除群头像", enabled = !state.avatarBusy) { deletingAvatar = true }
                    }
                    state.muted?.let { muted ->
                        item {
                            ListItem(
                                headlineContent = { Text("消息免打扰") },
                                trailingContent = {
                                    Switch(checked = muted, onCheckedChange = { viewModel.toggleMute() }, enabled = !state.savingMute)
                                },
                            )
                        }
                    }
                    if (open) item { DetailsRow("添加成员", onClick = onAddMembers) }
                    items(group.members, key = { it.id }) { member ->
                        ListItem(
                            modifier = Modifier.combinedClickable(
                                onClick = { onOpenMember(member) },
                                onLongClick = { if (owner && open && member.id != myId) removing = member },
                            ),
                            leadingContent = { Avatar(member) },
                            headlineContent = {
                                Text(
                                    if (member.id == group.ownerId) "${member.displayName}（群主）" else member.displayName,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            supportingContent = { Text("@${member.username}") },
                        )
                    }
                    if (open) item {
                        DetailsRow(if (owner) "解散群聊" else "退出群聊", danger = true) { ending = true }
                    }
                }
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                else -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = viewModel::refresh, content = singletons.detailsRetryLabel)
                }
            }
        }
    }
}

/** A tappable one-line row of the details list; [danger] draws it in the error colour. */
@Composable
private fun DetailsRow(title: String, enabled: Boolean = true, danger: Boolean = false, onClick: () -> Unit) {
    ListItem(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        headlineContent = {
            Text(title, color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        },
    )
}
