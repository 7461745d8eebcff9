/*
 * Renders the profile page from two state streams: ProfileViewModel state for the user's own data
 * and AppUpdates state for the update check. Taps go back either to the view model or to the
 * caller's callbacks. The avatar sheet and the delete and logout confirmations are driven by local
 * flags, while the nickname dialog is driven by the view model's editingName flag. One-off
 * messages flow from state.message to a snackbar, then back to the view model through messageShown
 * so it can clear them. NicknameDialog keeps its own draft text and reports edits, save and
 * dismiss upward.
 */
package com.zalreria.chat.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalreria.chat.R
import com.zalreria.chat.data.repository.ProfileRepository
import com.zalreria.chat.ui.BackButton
import com.zalreria.chat.ui.Avatar
import com.zalreria.chat.update.AppUpdates
import kotlinx.coroutines.launch

/**
 * backgroundReceivingOn only changes the notifications row label; navigation to that page and back
 * is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    updates: AppUpdates,
    backgroundReceivingOn: Boolean,
    onOpenNotifications: () -> Unit,
    onBack: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so hidden
    // screens do not keep collecting.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val updateState by updates.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbarHost = remember { SnackbarHostState() }
    // These flags use remember, not rememberSaveable, so after a configuration change the sheet
    // and confirmation dialogs come back closed.
    var confirmLogout by remember { mutableStateOf(false) }
    var avatarMenu by remember { mutableStateOf(false) }
    var confirmDeleteAvatar by remember { mutableStateOf(false) }

    // The effect is keyed on the message text. If the text changes while a snackbar is up, the
    // running effect is cancelled and restarted for the new text. messageShown therefore runs only
    // after a message's snackbar has finished.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHost.showSnackbar(it)
            viewModel.messageShown()
        }
    }

    // The picker's result goes to uploadAvatar and its messages go to showMessage. The picker's
    // preparing flag is read later to mark the avatar as busy.
    val avatarPicker = avatarPicker(
        { viewModel.uploadAvatar(it) },
        { viewModel.showMessage(it) },
    )
    val launchPicker = { avatarPicker.pick() }

    // With an avatar set, offer change/delete in a sheet; otherwise pick one directly.
    val openAvatarMenu = { if (state.profile?.avatarVersion != null) avatarMenu = true else launchPicker() }

    // Each option clears avatarMenu before acting, so the sheet is not left open over the picker
    // or the confirmation dialog.
    if (avatarMenu) {
        ModalBottomSheet(onDismissRequest = { avatarMenu = false }) {
            SettingsRow(
                "更换头像",
                onClick = {
                    avatarMenu = false
                    launchPicker()
                },
            )
            SettingsRow(
                "删除头像",
                valueColor = MaterialTheme.colorScheme.error,
                onClick = {
                    avatarMenu = false
                    confirmDeleteAvatar = true
                },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
    // deleteAvatar is reached only through the confirm button; dismissing or cancelling just
    // clears the flag.
    if (confirmDeleteAvatar) {
        AlertDialog(
            onDismissRequest = { confirmDeleteAvatar = false },
            confirmButton = {
                TextButton(onClick = { confirmDeleteAvatar = false; viewModel.deleteAvatar() }) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteAvatar = false }) { Text("取消") }
            },
            title = { Text("删除头像") },
            text = { Text("确定要删除当前头像吗？") },
        )
    }

    // The dialog needs a loaded profile for its initial name. If editingName is set while profile
    // is null, nothing is shown until the profile arrives.
    if (state.editingName) {
        state.profile?.let { profile ->
            NicknameDialog(
                initialName = profile.displayName,
                saving = state.savingName,
                error = state.nameError,
                onEdit = { viewModel.nameEdited() },
                onSave = { viewModel.saveName(it) },
                onDismiss = { viewModel.cancelEditName() },
            )
        }
    }

    // logout runs only after confirmation. While it runs, the logout row shows a progress label
    // and is disabled.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; viewModel.logout() }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("取消") }
            },
            icon = { Icon(painterResource(R.drawable.ic_logout), contentDescription = null) },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我") },
                navigationIcon = { BackButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A fixed 4dp box keeps the space for the progress bar, so the content below does not
            // shift when loading starts or stops.
            Box(Modifier.fillMaxWidth().height(4.dp), contentAlignment = Alignment.TopStart) {
                if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            val profile = state.profile
            if (profile != null) {
                // The upload, delete and picker-preparing states are merged into one flag. It goes
                // to EditableAvatar and also disables the avatar row below, so one avatar
                // operation cannot be started from this screen while another is running.
                val avatarBusy = state.uploadingAvatar || state.deletingAvatar || avatarPicker.preparing
                EditableAvatar(
                    true,
                    avatarBusy,
                    "设置头像",
                    openAvatarMenu,
                    Modifier.padding(top = 12.dp, bottom = 16.dp),
                ) {
                    Avatar(
                        user = profile,
                        size = PROFILE_AVATAR_SIZE,
                    )
                }
                Text(
                    profile.displayName,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
                Text(
                    "@${profile.username}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(top = 4.dp),
                )
                SettingsCard(Modifier.padding(start = 16.dp, top = 28.dp, end = 16.dp)) {
                    SettingsRow("昵称", profile.displayName, onClick = viewModel::startEditName)
                    CardDivider()
                    // This row shares openAvatarMenu with the avatar itself. It opens the sheet
                    // when an avatarVersion exists, and goes straight to the picker otherwise.
                    SettingsRow("头像", "更换", enabled = !avatarBusy, onClick = openAvatarMenu)
                    CardDivider()
                    SettingsRow("用户名", profile.username)
                }
            }
            // The error shows even when profile is null, so a failed first load still shows its
            // reason under the empty progress area.
            state.error?.let { error ->
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp),
                )
            }
            SettingsCard(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
                SettingsRow(
                    "消息通知",
                    if (backgroundReceivingOn) "后台接收已开启" else "后台接收已关闭",
                    onClick = onOpenNotifications,
                )
            }
            SettingsCard(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
                SettingsRow("版本", "0.4.0-beta03")
                CardDivider()
                // The check runs in the composition's coroutine scope, so it is cancelled if the
                // screen leaves composition. Disabling the row while checking stops repeat taps
                // from starting overlapping checks. The summary is null when no update is known.
                SettingsRow(
                    if (updateState.checking) "检查中…" else "检查更新",
                    summary = updateState.available?.let { "发现新版本 ${it.versionName}" },
                    enabled = !updateState.checking,
                    onClick = { scope.launch(block = checkForUpdates(updates)) },
                )
            }
            SettingsCard(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp)) {
                SettingsRow(
                    if (state.loggingOut) "退出中…" else "退出登录",
                    icon = R.drawable.ic_logout,
                    valueColor = MaterialTheme.colorScheme.error,
                    enabled = !state.loggingOut,
                    onClick = { confirmLogout = true },
                )
            }
        }
    }
}

/**
 * Shows a nickname editor whose draft lives in the dialog. Only edit, save and dismiss events are
 * reported to the caller.
 */
@Composable
private fun NicknameDialog(
    initialName: String,
    saving: Boolean,
    error: String?,
    onEdit: () -> Unit,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // With rememberSaveable the draft survives rotation. initialName is read only when the dialog
    // first enters composition, so later profile updates do not overwrite what the user typed.
    var name by rememberSaveable { mutableStateOf(initialName) }
    val cleaned = name.trim()
    // Counting code points makes an emoji count as one character. For example, "  Ab😀 " trims to
    // "Ab😀", which gives 3 here, while String.length gives 4.
    val length = cleaned.codePointCount(0, cleaned.length)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改昵称") },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { next ->
                    if (next != name) onEdit()
                    name = next
                },
                isError = error != null || length > ProfileRepository.MAX_NICKNAME,
                supportingText = { Text(error ?: "$length/${ProfileRepository.MAX_NICKNAME}") },
                singleLine = true,
                enabled = !saving,
            )
        },
        confirmButton = {
            TextButton(onClick = { onSave(name) }, enabled = !saving) {
                Text(if (saving) "保存中…" else "保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) { Text("取消") }
        },
    )
}
