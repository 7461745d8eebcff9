/*
 * Wraps an AppUpdates instance in a suspend lambda that runs one forced update check inside a
 * coroutine scope.
 */
package com.zalreria.chat.ui.profile

import com.zalreria.chat.update.AppUpdates

import kotlinx.coroutines.CoroutineScope

/**
 * 手动点「检查更新」：以 manual 方式调用 [AppUpdates.check]。
 */
typealias CheckForUpdates = suspend CoroutineScope.() -> Unit

fun checkForUpdates(updates: AppUpdates): CheckForUpdates = { updates.check(manual = true) }
