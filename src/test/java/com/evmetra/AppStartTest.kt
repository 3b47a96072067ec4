/*
 * Checks under Robolectric that starting the app creates its notification channels, and that
 * MainActivity reaches the resumed state showing a React root view for the "VideoCallApp" surface.
 */
package com.evmetra

import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import com.evmetra.host.ShadowDefaultReactHost
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsWithChannelsAndShowsTheRootComponent() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val calls = nm.getNotificationChannel("incoming_calls_v2")
        assertNotNull(calls.sound)
        assertTrue(calls.shouldVibrate() && calls.shouldShowLights() && calls.canShowBadge())
        // The incoming-call channel must vibrate with exactly this pattern: no delay, then one
        // second on and one second off.
        assertEquals(listOf(0L, 1000L, 1000L), calls.vibrationPattern.toList())
        assertNotNull(nm.getNotificationChannel("general"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals("VideoCallApp", ShadowDefaultReactHost.surfaceModule)
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The React root view must be the first child placed in the activity's content frame.
        assertTrue(content.getChildAt(0) is ReactRootView)
    }
}
