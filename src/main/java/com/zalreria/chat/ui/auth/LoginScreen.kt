/*
 * The login screen: username, password with a show/hide toggle, and the log-in and register
 * buttons. Both buttons send the same two fields; the error of the last attempt shows under them.
 */
package com.zalreria.chat.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalreria.chat.R
import com.zalreria.chat.ui.AppIcon

@Composable
fun LoginScreen(viewModel: AuthViewModel) {
    // Every AuthState update recomposes the screen, and collection pauses while the screen is
    // below the STARTED lifecycle state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The show/hide choice lives only in the UI, and rememberSaveable keeps it across
    // configuration changes; AuthViewModel never sees it.
    var showPassword by rememberSaveable { mutableStateOf(false) }
    // Both fields need at least one character, and nothing is trimmed, so a password of a single
    // space still enables the buttons.
    val filled = state.username.isNotEmpty() && state.password.isNotEmpty()

    Surface(Modifier.fillMaxSize()) {
        // System bar and keyboard padding come before the 24 dp inset, and CenterVertically
        // centers the items as one group in the height left over once the keyboard opens.
        Column(
            Modifier.systemBarsPadding().imePadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            // The field always shows state.username back, so every keystroke round-trips through
            // the view model and its state stays the only copy of the text.
            OutlinedTextField(
                value = state.username,
                onValueChange = viewModel::onUsernameChange,
                label = { Text("用户名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The transformation only changes what is drawn, so state.password always holds the
            // plain text whichever way the toggle is set.
            OutlinedTextField(
                value = state.password,
                onValueChange = viewModel::onPasswordChange,
                label = { Text("密码") },
                singleLine = true,
                visualTransformation =
                    if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { showPassword = !showPassword }) {
                        // The glyph and description name what a tap does: while the password is
                        // shown, the icon offers to hide it.
                        AppIcon(
                            if (showPassword) R.drawable.ic_visibility_off else R.drawable.ic_visibility,
                            contentDescription = if (showPassword) "隐藏密码" else "显示密码",
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown only while non-null; submit clears it as soon as a new attempt starts.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while busy; submit also ignores calls while busy, so a fast double tap
            // cannot start two requests.
            Button(
                onClick = viewModel::login,
                enabled = filled && !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("登录") }
            // Uses the same enabled rule as the log-in button, so neither action can start while
            // the other runs.
            OutlinedButton(
                onClick = viewModel::register,
                enabled = filled && !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("注册") }
        }
    }
}
