/*
 * Foreground service that shares the live location while the app is in the background. It shows
 * a notification with a title and a stop action, listens to the enabled gps and network
 * providers, and hands every fix to the headless JS task of LiveLocationTaskService. It stops
 * itself at the "until" time or when the stop action is tapped. updateTracking changes the end
 * time and the notification's texts while it runs.
 */
package com.evmetra

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.facebook.react.HeadlessJsTaskService

class LiveLocationService : Service(), LocationListener {

  private val mainHandler = Handler(Looper.getMainLooper())
  private val stopAtUntil = Runnable { stopTracking() }

  @Volatile private var until = 0L
  @Volatile private var title = ""
  @Volatile private var stopLabel = ""

  override fun onBind(intent: Intent?): IBinder? = null

  private fun notifications() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun locations() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

  @SuppressLint("MissingPermission")
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopTracking()
      return START_NOT_STICKY
    }
    val channelName = intent?.getStringExtra("channelName") ?: ""
    notifications().createNotificationChannel(
        NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW))
    until = intent?.getLongExtra("until", 0L) ?: 0L
    title = intent?.getStringExtra("title") ?: ""
    stopLabel = intent?.getStringExtra("stopLabel") ?: ""
    ServiceCompat.startForeground(
        this, NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    running = this

    val manager = locations()
    manager.removeUpdates(this)
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { manager.isProviderEnabled(it) }
        .forEach { manager.requestLocationUpdates(it, 5_000L, 0f, this, Looper.getMainLooper()) }
    scheduleStop()
    return START_NOT_STICKY
  }

  /** Hands the fix to the headless task under the keys GeoLocationModule gives JS. */
  override fun onLocationChanged(location: Location) {
    val task = Intent(this, LiveLocationTaskService::class.java).apply {
      putExtra("lat", location.latitude)
      putExtra("lon", location.longitude)
      putExtra("accuracy", location.accuracy.toDouble())
      putExtra("ts", location.time.toDouble())
      if (location.hasBearing()) putExtra("heading", location.bearing.toDouble())
    }
    startService(task)
    HeadlessJsTaskService.acquireWakeLockNow(this)
  }

  override fun onDestroy() {
    if (running === this) running = null
    mainHandler.removeCallbacks(stopAtUntil)
    locations().removeUpdates(this)
    super.onDestroy()
  }

  private fun stopTracking() {
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun scheduleStop() {
    mainHandler.removeCallbacks(stopAtUntil)
    mainHandler.postDelayed(stopAtUntil, maxOf(0L, until - System.currentTimeMillis()))
  }

  private fun update(newUntil: Long, newTitle: String, newStopLabel: String) {
    until = newUntil
    title = newTitle
    stopLabel = newStopLabel
    notifications().notify(NOTIFICATION_ID, buildNotification())
    scheduleStop()
  }

  private fun buildNotification(): Notification {
    val stop = PendingIntent.getService(
        this, 0, Intent(this, LiveLocationService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_live_location)
        .setContentTitle(title)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(0, stopLabel, stop)
        .build()
  }

  companion object {
    const val ACTION_STOP = "com.evmetra.action.STOP_LIVE_LOCATION"
    private const val CHANNEL_ID = "live_location"
    private const val NOTIFICATION_ID = 4201

    @Volatile private var running: LiveLocationService? = null

    /** Shows the new end time and texts while the service runs; false when it doesn't run. */
    fun updateTracking(until: Long, title: String, stopLabel: String): Boolean {
      val service = running ?: return false
      service.update(until, title, stopLabel)
      return true
    }
  }
}
