/*
 * Gives a fixed encrypted-message text when the conversation or the message is secret, and
 * otherwise the kind-based summary.
 */
package com.zalreria.chat.background

import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.ui.messageSummary

fun notificationPreview(
    conversation: Conversation,
    message: Message,
): String =
    if (conversation.secret || message.secret) {
        "收到一条加密消息"
    } else {
        messageSummary(message.kind, message.text)
    }
