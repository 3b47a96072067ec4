/*
 * Ensures the general notification channel exists at high importance, with vibration and a
 * launcher badge. Like the call channel, settings apply only when the channel is first created.
 */
package app.torbevia.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Создаёт канал `general` для уведомлений, если его ещё нет.
 */
object GeneralNotificationChannel {
    fun ensureGeneralChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is.
        if (nm.getNotificationChannel("general") != null) return
        val ch = NotificationChannel(
            "general",
            "Уведомления",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            setShowBadge(true)
        }
        nm.createNotificationChannel(ch)
    }
}
