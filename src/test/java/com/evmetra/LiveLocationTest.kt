/*
 * Drives LiveLocationService through the GeoLocation module and Robolectric's service controller.
 * startLiveSharing starts it, a fix reaches LiveLocationTaskService with its extras and a wake
 * lock, and updateLiveSharing rewrites the notification. The stop action, stopLiveSharing and the
 * until time each end it. The headless task's config is checked as well.
 */
package com.evmetra

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import com.evmetra.host.JsSide
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class LiveLocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = JsSide(null)

    /**
     * Grants fine location, enables only GPS and asks the module to share until untilIn ms from
     * now. It then runs the intent the module started as the service's first command.
     */
    private fun start(untilIn: Long): ServiceController<LiveLocationService> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val until = System.currentTimeMillis() + untilIn
        assertTrue(js.call("GeoLocation", "startLiveSharing", until.toDouble(), "Sharing", "Stop", "Live").done)
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(LiveLocationService::class.java, intent).create().startCommand(0, 1)
    }

    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun startShowsNotificationFixReachesTaskUpdateThenStop() {
        val c = start(600_000)
        val shadow = shadowOf(c.get())
        val n = shadow.lastForegroundNotification
        assertEquals("Sharing", title(n))
        assertEquals("Stop", n.actions[0].title)
        // The action's pending intent targets the service with ACTION_STOP, so tapping it reaches
        // onStartCommand's stop branch.
        assertEquals(LiveLocationService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).savedIntent.action)

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.62; accuracy = 12f; time = 1_700_000_000_000; bearing = 90f
        }
        shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(fix)
        // Idling the main looper delivers the fix, since the service asked for updates on that
        // looper.
        shadowOf(Looper.getMainLooper()).idle()
        val task = shadowOf(app).nextStartedService
        assertEquals(LiveLocationTaskService::class.java.name, task.component!!.className)
        val e = task.extras!!
        // Every value arrives as a double: ts 1_700_000_000_000 becomes 1.7e12, and heading is
        // present because a bearing was set.
        assertEquals(listOf(55.75, 37.62, 12.0, 1.7e12, 90.0), listOf("lat", "lon", "accuracy", "ts", "heading").map { e.getDouble(it) })
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)

        assertEquals(true, js.call("GeoLocation", "updateLiveSharing", 1e13, "Until 5", "End").value)
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)!!)
        // 4201 is the service's NOTIFICATION_ID, so the update replaces the foreground
        // notification rather than adding one.
        assertEquals("Until 5", title(nm.getNotification(4201)))
        js.call("GeoLocation", "stopLiveSharing")
        assertEquals(LiveLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        c.destroy()
        // Destroying the service clears the static running reference, so updateLiveSharing answers
        // false.
        assertEquals(false, js.call("GeoLocation", "updateLiveSharing", 1e13, "x", "y").value)
    }

    @Test
    fun withoutPermissionStartRejects() {
        assertEquals("PERMISSION", js.call("GeoLocation", "startLiveSharing", 1e13, "t", "s", "c").code)
        // Without permission the call rejects before any service is started.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopActionAndUntilEndIt() {
        val c = start(600_000)
        val stop = shadowOf(shadowOf(c.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent
        // Sending the stop action as a second command makes the service remove its notification
        // and stop itself.
        c.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(c.get()).isStoppedBySelf && shadowOf(c.get()).isForegroundStopped)

        val d = start(5_000)
        // With until 5 s ahead, the stop is still pending at 4 s and has fired by 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(shadowOf(d.get()).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(d.get()).isStoppedBySelf)
    }

    @Test
    fun taskConfigOnlyForIntentsWithExtras() {
        // getTaskConfig is protected in HeadlessJsTaskService, so reflection calls it.
        val m = LiveLocationTaskService::class.java.getDeclaredMethod("getTaskConfig", Intent::class.java)
        m.isAccessible = true
        val s = LiveLocationTaskService()
        val cfg = m.invoke(s, Intent().putExtra("lat", 1.5)) as HeadlessJsTaskConfig
        assertEquals("KimoLiveLocation", cfg.taskKey)
        assertEquals(15_000L, cfg.timeout)
        assertTrue(cfg.isAllowedInForeground)
        assertEquals(1.5, cfg.data!!.getDouble("lat"), 0.0)
        // An intent without extras gives a null config, so no task is started for it.
        assertNull(m.invoke(s, Intent()))
    }
}
