/*
 * Builds the app-wide AppContainer once at startup and starts it, letting activities read but not
 * replace it.
 */
package com.zalreria.chat

import android.app.Application
import com.zalreria.chat.di.AppContainer

/** Application entry point. Wires the dependency graph once. */
class ChatApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.start()
    }
}
