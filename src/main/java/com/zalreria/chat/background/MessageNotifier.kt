/*
 * Builds and posts chat notifications, one per conversation, from an in-memory map of each
 * conversation's recent lines. show appends a line and recall rewrites one, each building a new
 * snapshot under a lock on that map and handing it, under the same lock, to post, which rebuilds
 * the whole notification. cancel and cancelAll drop both snapshots and posted notifications, and
 * the companion encodes and decodes the intent that reopens a chat.
 */
package com.zalreria.chat.background

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.zalreria.chat.MainActivity
import com.zalreria.chat.R
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.Message
import com.zalreria.chat.data.model.Recall
import com.zalreria.chat.data.model.User

/**
 * 聊天消息通知：一个群聊/单聊一条通知，每条消息作为 [NotificationCompat.MessagingStyle]
 * 的一行追加进去，最多保留最近几行。点按通知打开对应聊天。
 */
class MessageNotifier(private val context: Context) {

    private val manager = NotificationManagerCompat.from(context)
    /**
     * Latest snapshot per conversation id, read and written only inside synchronized(shown);
     * entries are replaced, never mutated. An entry outlives a tap or swipe on its notification and
     * stays until cancel or cancelAll, so the next message brings the earlier lines back.
     */
    private val shown = HashMap<Long, Shown>()

    /** 创建两条通知通道。重复调用幂等 */
    fun createChannels() {
        manager.createNotificationChannelsCompat(
            listOf(
                NotificationChannelCompat.Builder(CHANNEL_MESSAGES, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName("新消息")
                    .setDescription("收到新消息时提醒")
                    .build(),
                NotificationChannelCompat.Builder(CHANNEL_BACKGROUND, NotificationManagerCompat.IMPORTANCE_MIN)
                    .setName("后台接收消息")
                    .setDescription("App 在后台接收消息时显示。隐藏此类通知不影响接收消息")
                    .setShowBadge(false)
                    .build(),
            ),
        )
    }

    /** 后台接收消息的前台服务通知；点按打开该通道的系统设置 */
    fun backgroundNotification(): Notification {
        // Opens the system page for just the background channel; the action and extra keys are the
        // literal values of the Settings constants.
        val settings =
            Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                .putExtra("android.provider.extra.CHANNEL_ID", CHANNEL_BACKGROUND)
        return NotificationCompat.Builder(context, CHANNEL_BACKGROUND)
            .setSmallIcon(R.drawable.ic_chat_bubble)
            .setContentTitle("后台接收消息中")
            .setContentText("点按可隐藏此通知，不影响接收消息")
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    settings,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
            .build()
    }

    /** 把一条入站消息并进这段会话的通知 */
    fun show(
        conversation: Conversation,
        message: Message,
    ) {
        val line =
            Line(
                clientId = message.clientId,
                text = notificationPreview(conversation, message),
                sentAt = message.sentAt,
                sender = if (conversation.isGroup) message.sender else conversation.peer,
                senderId = message.senderId,
            )
        synchronized(shown) {
            // Append, then keep the newest MAX_LINES: six stored lines plus one make seven,
            // and takeLast drops the oldest. With no entry the list starts empty, so the
            // result always has at least one line.
            val lines = ((shown[conversation.id]?.lines ?: emptyList()) + line).takeLast(MAX_LINES)
            // Stored and posted under one lock, so no newer snapshot or cancel comes between.
            post(conversation.id, Shown(conversation, lines).also { shown[conversation.id] = it }, alert = true)
        }
    }

    /** 撤回后改写通知里对应那一行的文本，且不再提醒 */
    fun recall(recall: Recall) {
        synchronized(shown) {
            // Nothing is posted when the conversation has no snapshot or the line was never
            // kept or already trimmed away, so a recall never recreates a cancelled
            // notification.
            val current = shown[recall.conversationId] ?: return
            if (current.lines.none { it.clientId == recall.clientId }) return
            val lines =
                current.lines.map {
                    if (it.clientId == recall.clientId) {
                        // Only the text changes; clientId, time and sender are kept, so the
                        // line stays in place under the same author.
                        Line(
                            it.clientId,
                            if (current.conversation.isGroup) RECALLED_GROUP else RECALLED,
                            it.sentAt,
                            it.sender,
                            it.senderId,
                        )
                    } else {
                        it
                    }
                }
            post(recall.conversationId, Shown(current.conversation, lines).also { shown[recall.conversationId] = it }, alert = false)
        }
    }

    /** 清掉这段会话的通知以及内存里累积的预览 */
    fun cancel(conversationId: Long) {
        // Dropping the snapshot makes the next message start a fresh list.
        synchronized(shown) {
            shown.remove(conversationId)
            manager.cancel(tag(conversationId), NOTIFICATION_ID)
        }
    }

    /** 清掉所有会话的通知以及内存里累积的预览 */
    fun cancelAll() {
        synchronized(shown) {
            shown.keys.forEach { manager.cancel(tag(it), NOTIFICATION_ID) }
            shown.clear()
        }
    }

    private fun post(
        conversationId: Long,
        current: Shown,
        alert: Boolean,
    ) {
        // The snapshot is already stored, so while notifications are off, lines keep accumulating
        // and appear with the next posted message.
        if (!manager.areNotificationsEnabled()) return
        val conversation = current.conversation
        val style =
            NotificationCompat.MessagingStyle(
                Person.Builder().setName("你").build(),
            ).setGroupConversation(conversation.isGroup)
        if (conversation.isGroup) style.setConversationTitle(conversation.title)
        current.lines.forEach { line ->
            style.addMessage(
                line.text,
                line.sentAt,
                Person.Builder()
                    .setName(line.sender?.displayName ?: "群成员")
                    .setKey("user-${line.senderId}")
                    .build(),
            )
        }
        // A request code per conversation keeps PendingIntents apart. For id 5, the code is 5. The
        // intents differ only in extras, which PendingIntent matching ignores, so a shared code
        // would let FLAG_UPDATE_CURRENT overwrite another chat's target.
        val open =
            PendingIntent.getActivity(
                context,
                conversationId.hashCode(),
                openChatIntent(
                    context,
                    ChatTarget(conversationId, conversation.peer, conversation.secret),
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // Shown on a secure lock screen instead of the content, which VISIBILITY_PRIVATE hides
        // there.
        val hidden =
            NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_chat_bubble)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("收到一条新消息")
                .build()
        // lines is never empty here, so last() gives the collapsed text and time, and setNumber
        // counts the kept lines, at most six.
        val notification =
            NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_chat_bubble)
                .setStyle(style)
                .setContentTitle(conversation.title)
                .setContentText(current.lines.last().text)
                .setWhen(current.lines.last().sentAt)
                .setShowWhen(true)
                .setNumber(current.lines.size)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(hidden)
                .setContentIntent(open)
                .setAutoCancel(true)
                // 撤回改写时不再响铃或弹出
                .setSilent(!alert)
                .build()
        // The tag plus the shared NOTIFICATION_ID identifies the notification, so reposting a
        // conversation replaces it.
        @Suppress("MissingPermission") // 开头已检查 areNotificationsEnabled
        manager.notify(tag(conversationId), NOTIFICATION_ID, notification)
    }

    private class Line(
        val clientId: String,
        val text: String,
        val sentAt: Long,
        val sender: User? = null,
        val senderId: Long? = null,
    )

    private class Shown(
        val conversation: Conversation,
        val lines: List<Line>,
    )

    companion object {
        /** 前台服务常驻通知 id；与消息通知 id 错开 */
        const val SERVICE_NOTIFICATION_ID = 1
        private const val MAX_LINES = 6
        private const val RECALLED = "对方撤回了一条消息"
        private const val RECALLED_GROUP = "撤回了一条消息"
        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_BACKGROUND = "background"
        private const val ACTION_OPEN_CHAT = "com.zalreria.chat.OPEN_CHAT"
        private const val EXTRA_CONVERSATION = "conversationId"
        private const val EXTRA_PEER_ID = "peerId"
        private const val EXTRA_PEER_USERNAME = "peerUsername"
        private const val EXTRA_PEER_NAME = "peerDisplayName"
        private const val EXTRA_PEER_AVATAR = "peerAvatarVersion"
        private const val NOTIFICATION_ID = 2

        /**
         * chatTarget reads back exactly these keys. A missing peer is written as id -1 with null
         * strings. CLEAR_TOP with SINGLE_TOP hands the intent to a MainActivity already on top
         * instead of stacking a new one.
         */
        fun openChatIntent(
            context: Context,
            target: ChatTarget,
        ): Intent =
            Intent(context, MainActivity::class.java)
                .setAction(ACTION_OPEN_CHAT)
                .putExtra(EXTRA_CONVERSATION, target.conversationId)
                .putExtra(EXTRA_PEER_ID, target.peer?.id ?: -1L)
                .putExtra(EXTRA_PEER_USERNAME, target.peer?.username)
                .putExtra(EXTRA_PEER_NAME, target.peer?.displayName)
                .putExtra(EXTRA_PEER_AVATAR, target.peer?.avatarVersion)
                .putExtra("secret", target.secret)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )

        fun chatTarget(intent: Intent?): ChatTarget? {
            if (intent?.action != ACTION_OPEN_CHAT) return null
            // A missing or non-positive conversation id rejects the whole intent.
            val id = intent.getLongExtra(EXTRA_CONVERSATION, -1L).takeIf { it > 0 } ?: return null
            val peerId = intent.getLongExtra(EXTRA_PEER_ID, -1L)
            val username = intent.getStringExtra(EXTRA_PEER_USERNAME)
            val displayName = intent.getStringExtra(EXTRA_PEER_NAME)
            // The peer is rebuilt only when its id is positive and both names are present, so a
            // peer written as null comes back null.
            val peer =
                if (peerId > 0 && username != null && displayName != null) {
                    User(id = peerId, username = username, displayName = displayName, avatarVersion = intent.getStringExtra(EXTRA_PEER_AVATAR))
                } else {
                    null
                }
            return ChatTarget(id, peer, intent.getBooleanExtra("secret", false))
        }

        /**
         * For id 42 the tag is conversation-42.
         */
        private fun tag(conversationId: Long) = "conversation-$conversationId"
    }
}
