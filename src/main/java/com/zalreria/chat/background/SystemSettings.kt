/*
 * Reads system-level settings that decide whether background receiving may run.
 */
package com.zalreria.chat.background

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object SystemSettings {
    /** False when the user turned the app's notifications off (or, on 33+, did not grant them). */
    fun notificationsAllowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
