/*
 * Tests CallScreen and SystemBars on MainActivity windows and on the dialog window of a React
 * modal host. Call mode turns the lock-screen flags on and off and is remembered for activities
 * created later, even when no activity was present to apply it to.
 */
package com.evmetra

import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.WindowCompat
import android.view.WindowInsets.Type.navigationBars
import android.view.WindowInsets.Type.statusBars
import androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import com.evmetra.host.JsSide
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.modal.ReactModalHostView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowModulesTest {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The helper fails unless show-when-locked and turn-screen-on agree, and returns their shared
     * value.
     */
    private fun locked(a: MainActivity) = shadowOf(a).showWhenLocked.also { assertEquals(it, shadowOf(a).turnScreenOn) }
    private fun bars(w: Window) = WindowCompat.getInsetsController(w, w.decorView)
    private fun JsSide.bars(m: String, vararg args: Any?) = call("SystemBars", m, *args)

    @Test
    fun callModeFollowsTheFlagAndComesBackOnANewActivity() {
        val a = main()
        val js = JsSide(a)
        assertEquals(true, js.call("CallScreen", "setCallMode", true).value)
        assertTrue(locked(a))
        assertEquals(true, js.call("CallScreen", "setCallMode", false).value)
        // Turning the mode off clears it on the current activity and on a newly created one.
        assertFalse(locked(a) || locked(main()))
        val none = JsSide(null)
        // Without an activity the call returns false, but the mode still applies to the next
        // MainActivity.
        assertEquals(false, none.call("CallScreen", "setCallMode", true).value)
        assertTrue(locked(main()))
        // Turns the remembered mode back off.
        none.call("CallScreen", "setCallMode", false)
    }

    @Test
    fun navigationBarColorSetsBackgroundAndInvertedLightBars() {
        val a = main()
        val js = JsSide(a)
        assertEquals(true, js.bars("setNavigationBarColor", "#112233", true).value)
        // The hex colour becomes the window background, with full alpha added.
        assertEquals(0xff112233.toInt(), (shadowOf(a.window).backgroundDrawable as ColorDrawable).color)
        // The second argument sets the light-bars flag to its inverse, so true gives dark-style
        // false, and contrast enforcement is off.
        assertFalse(bars(a.window).isAppearanceLightNavigationBars || a.window.isNavigationBarContrastEnforced)
        js.bars("setNavigationBarColor", "#ffffff", false)
        assertTrue(bars(a.window).isAppearanceLightNavigationBars)
        // A string that doesn't parse as a colour rejects with BAD_COLOR.
        assertEquals("BAD_COLOR", js.bars("setNavigationBarColor", "white-ish", true).code)
        // Without an activity the call returns false.
        assertEquals(false, JsSide(null).call("SystemBars", "setNavigationBarColor", "#000000", true).value)
    }

    @Test
    fun modalMethodsActOnTheDialogWindowOfAModalHost() {
        val a = main()
        val js = JsSide(a)
        DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(a)
        val host = ReactModalHostView(ThemedReactContext(js.context, a))
        a.findViewById<ViewGroup>(android.R.id.content)!!.addView(host)
        host.animationType = "none"
        // With no animation, showOrUpdate creates the dialog whose window the module styles.
        host.showOrUpdate()
        val w = host.dialog!!.window!!
        js.bars("styleModalWindows", false)
        // Passing false gives light status and navigation bars on the dialog window, with no
        // contrast enforcement.
        assertTrue(bars(w).isAppearanceLightNavigationBars && bars(w).isAppearanceLightStatusBars)
        assertFalse(w.isNavigationBarContrastEnforced)
        js.bars("setModalImmersive", true)
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars(w).systemBarsBehavior)
        val sn = statusBars() or navigationBars()
        // Immersive mode removes status and navigation bars from the requested visible types and
        // lets a swipe show them transiently.
        assertEquals(0, w.insetsController!!.requestedVisibleTypes and sn)
        js.bars("setModalImmersive", false)
        // Leaving immersive mode requests both bar types visible again.
        assertEquals(sn, w.insetsController!!.requestedVisibleTypes and sn)
    }
}
