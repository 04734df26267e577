/*
 * Puts the app in the foreground with an ongoing, low-importance notification while a translation
 * session uses the microphone. Callers go through start and stop in the companion. Each start
 * command creates the channel, builds the notification and calls startForeground. Stop only stops
 * the service, and nothing can bind to it.
 */
package ru.pelrivex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Keeps the app in the foreground, with its notification up, while a translation session records
 * the microphone.
 */
class TranslationForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creating a channel that already exists is allowed, so every start command can run this step
     * again. A service started through startForegroundService must call startForeground soon, or
     * the system stops the app.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelName = getString(R.string.translation_service_channel)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_translation)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.translation_service_active))
            .setOngoing(true)
            .build()
        // From API 30 the microphone service type is passed explicitly. Older versions use the
        // plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // After the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "translation_service_channel"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            // ContextCompat uses startForegroundService on API 26 and later, and startService
            // before that. Either way, onStartCommand then promotes the service.
            ContextCompat.startForegroundService(context, Intent(context, TranslationForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TranslationForegroundService::class.java))
        }
    }
}
