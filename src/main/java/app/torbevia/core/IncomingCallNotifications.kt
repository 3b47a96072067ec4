/*
 * Creates the high-importance notification channel for incoming calls, with ringtone sound,
 * vibration, lights and a badge.
 */
package app.torbevia.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

object IncomingCallNotifications {
    fun ensureIncomingCallChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Android does not let an app change an existing channel's sound or importance, so once
        // the channel exists this returns early and the settings below take effect only on first
        // creation.
        if (nm.getNotificationChannel("incoming_calls_v2") != null) return
        val audioAttr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val ch = NotificationChannel(
            "incoming_calls_v2",
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttr)
            enableVibration(true)
            // This is a delay, then vibrate, then pause pattern in milliseconds: start at once,
            // vibrate 1000 ms, pause 1000 ms.
            vibrationPattern = longArrayOf(0, 1000, 1000)
            enableLights(true)
            setShowBadge(true)
        }
        nm.createNotificationChannel(ch)
    }
}
