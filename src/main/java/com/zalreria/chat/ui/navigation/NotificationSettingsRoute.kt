/*
 * Serializable route for notification settings; firstRun defaults to false when omitted.
 */
package com.zalreria.chat.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class NotificationSettingsRoute(val firstRun: Boolean = false)
