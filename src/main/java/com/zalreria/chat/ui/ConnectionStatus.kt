/*
 * Decides when to show a "connecting" hint and animates that hint in and out.
 * rememberShowConnecting turns a stream of ConnectionState values into a delayed boolean, which
 * callers pass as `visible` to ConnectionLabel. The delay keeps short disconnections from flashing
 * the label.
 */
package com.zalreria.chat.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalreria.chat.data.remote.ConnectionState
import kotlinx.coroutines.delay

/**
 * "Connecting…" shows only when not connected for a grace period;
 * every state change restarts the wait.
 */
@Composable
fun rememberShowConnecting(state: ConnectionState): Boolean {
    val show = remember { mutableStateOf(false) }
    // Keying the effect on state cancels the running coroutine whenever the state changes. A
    // pending delay from an older non-connected state therefore never sets the flag after the
    // state becomes CONNECTED.
    LaunchedEffect(state) {
        if (state == ConnectionState.CONNECTED) {
            show.value = false
        } else {
            // The delay is 1.5 seconds. If the label is already shown, a move between two
            // non-connected states keeps it visible, because nothing resets the flag first.
            delay(1500) // grace period before the label appears
            show.value = true
        }
    }
    // Reading the state value here makes the caller recompose when the effect flips it.
    return show.value
}

/** Animates the connecting label in and out. */
@Composable
fun ConnectionLabel(visible: Boolean) {
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        Text(
            "连接中…",
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
