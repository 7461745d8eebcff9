/*
 * Hosts the Compose navigation graph with an update prompt over it, all fed from the application's
 * container. Notification intents open a chat both when the activity is first created and when a
 * running instance gets a new intent.
 */
package com.zalreria.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.zalreria.chat.background.MessageNotifier
import com.zalreria.chat.ui.navigation.ChatNavGraph
import com.zalreria.chat.ui.theme.ChatTheme
import com.zalreria.chat.update.UpdatePrompt

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Application.onCreate runs before any activity, so the container is already set here.
        val container = (application as ChatApp).container
        // Deep link from a notification tap (cold start).
        if (savedInstanceState == null) openChatFrom(intent)
        setContent {
            ChatTheme {
                ChatNavGraph(container)
                // Drawn on top of the nav graph.
                UpdatePrompt(container.updates)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openChatFrom(intent) // warm start from a notification tap
    }

    private fun openChatFrom(intent: Intent) {
        // Intents without a chat target are ignored. Otherwise the target goes to openChat on the
        // container's backgroundReceiving.
        MessageNotifier.chatTarget(intent)?.let {
            (application as ChatApp).container.backgroundReceiving.openChat(it)
        }
    }
}
