/*
 * Tests QrScanner, which starts a scan activity for result and settles its promise from that
 * result, and checks that KimoReactPackage registers every module under its own name. Scans are
 * started directly on the module with a Settled promise and then answered by feeding a result back
 * through the Robolectric activity shadow.
 */
package com.evmetra

import android.app.Activity
import android.content.Intent
import app.torbevia.core.KimoReactPackage
import com.evmetra.host.JsSide
import com.evmetra.host.Settled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScannerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = JsSide(activity)

    /**
     * Calls scan with a fresh Settled so the test can inspect the promise before and after the
     * result arrives.
     */
    private fun scan(prompt: String) = Settled().also { (js.module("QrScanner") as QrScannerModule).scan(prompt, it.promise) }
    private fun started() = shadowOf(activity).nextStartedActivityForResult.intent
    /**
     * Replies to the scan activity started last: null contents sends no data intent, and anything
     * else goes in SCAN_RESULT.
     */
    private fun answer(s: Settled, code: Int, contents: String?): Settled {
        shadowOf(activity).receiveResult(started(), code, contents?.let { Intent().putExtra("SCAN_RESULT", it) })
        // The result is delivered asynchronously, so this waits until the promise settles.
        js.await(5000) { s.done }
        return s
    }

    @Test
    fun scanResolvesContents() {
        val s = scan("Point at the code")
        // While a scan is pending, a second one rejects with UNAVAILABLE.
        assertEquals("UNAVAILABLE", scan("again").code)
        val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals("Point at the code", intent.getStringExtra("PROMPT_MESSAGE"))
        assertEquals("QR_CODE", intent.getStringExtra("SCAN_FORMATS"))
        // The extra is present and false, because an absent extra would return the default of
        // true.
        assertFalse(intent.getBooleanExtra("BEEP_ENABLED", true))
        assertEquals("abc", answer(s, Activity.RESULT_OK, "abc").value)
    }

    @Test
    fun cancelledEmptyAndNoActivityReject() {
        assertEquals("CANCELLED", answer(scan(""), Activity.RESULT_CANCELED, null).code)
        val s = scan("")
        // An empty prompt adds no PROMPT_MESSAGE extra.
        assertFalse(shadowOf(activity).peekNextStartedActivityForResult().intent.hasExtra("PROMPT_MESSAGE"))
        // An OK result with empty contents rejects with UNAVAILABLE.
        assertEquals("UNAVAILABLE", answer(s, Activity.RESULT_OK, "").code)
        assertEquals("NO_ACTIVITY", JsSide(null).call("QrScanner", "scan", "p").code)
    }

    @Test
    fun packageCreatesEveryModuleUnderItsOwnName() {
        val modules = KimoReactPackage().createNativeModules(js.context)
        val names = listOf(
            "HmsAvailability", "VendorPermissions", "CallScreen", "OngoingCall", "AvatarCache", "MediaCrypto",
            "CloudKey", "AudioAnalyzer", "YandexAuth", "GoogleAuth", "VkAuth", "SystemBars", "TextFormatMenu",
            "KeyboardInsets", "DiagLog", "QrScanner", "EmojiSupport", "MediaShare", "DevicePerformance",
            "VideoNoteCrop", "GeoLocation", "NativeTimer", "SessionKey", "DeviceLock", "StoreBridge")
        // Because the sorted lists must match exactly, the package yields these 25 names with no
        // extras or duplicates.
        assertEquals(names.sorted(), modules.map { it.name }.sorted())
        modules.forEach {
            // Each class is named after its module name plus Module, and JsSide's registry holds
            // the same class under that name.
            assertEquals(it.javaClass.simpleName, it.name + "Module")
            assertEquals(it.javaClass, js.modules[it.name]!!.javaClass)
        }
    }
}
