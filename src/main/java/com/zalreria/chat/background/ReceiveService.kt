/*
 * Keeps the process alive as a foreground service so messages keep arriving in the background.
 * onCreate must enter the foreground before it sets running and reports to backgroundReceiving;
 * onDestroy reports the stop only after that.
 */
package com.zalreria.chat.background

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.zalreria.chat.ChatApp

/**
 * 前台服务：保持应用进程常驻，以便 App 进入后台后继续接收消息。
 */
class ReceiveService : Service() {
    private var running = false

    private val receiving get() = (application as ChatApp).container.backgroundReceiving

    override fun onCreate() {
        super.onCreate()
        // The special-use type is passed from API 34 on; older versions pass 0.
        val serviceType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0
            }
        try {
            ServiceCompat.startForeground(
                this,
                MessageNotifier.SERVICE_NOTIFICATION_ID,
                (application as ChatApp).container.notifier.backgroundNotification(),
                serviceType,
            )
        } catch (e: RuntimeException) {
            // If the foreground start throws, the service stops without reporting that it is
            // running.
            stopSelf()
            return
        }
        running = true
        receiving.onServiceRunning(true)
    }

    /**
     * START_STICKY has the system recreate the service after a kill, which runs onCreate again.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ) = START_STICKY

    override fun onDestroy() {
        // 只有成功进入前台后才报告过运行状态
        if (running) receiving.onServiceRunning(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
