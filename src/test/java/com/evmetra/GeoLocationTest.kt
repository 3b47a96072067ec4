/*
 * Checks the GeoLocation module against Robolectric's location manager. It covers which providers
 * count as enabled, which last fix is newest, and how getCurrentPosition ends on an accurate fix
 * or at the timeout. It also covers the permission error and reverse geocoding. Two shadows add a
 * permission check to update requests and replace the platform geocoder.
 */
package com.evmetra

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.*
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import com.evmetra.host.JsSide
import com.evmetra.host.Settled
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLocationManager

// Throws without the permission, as the system's does.
@Implements(LocationManager::class)
class PermissionCheckingLocationManager : ShadowLocationManager() {
    @Implementation
    override fun requestLocationUpdates(provider: String, minTime: Long, minDistance: Float, listener: LocationListener, looper: Looper?) {
        // The grant is read at call time, so a test that grants nothing gets the
        // SecurityException, which the module must turn into a PERMISSION rejection.
        if (RuntimeEnvironment.getApplication().checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) throw SecurityException()
        super.requestLocationUpdates(provider, minTime, minDistance, listener, looper)
    }
}

@Implements(Geocoder::class)
class MainStreetGeocoder {
    /**
     * Answers every reverse geocode at once through the listener, with one fixed address.
     */
    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(
        mutableListOf(Address(Locale.US).apply { thoroughfare = "Main St"; subThoroughfare = "5"; locality = "Springfield" }))

    /**
     * Static shadow of Geocoder.isPresent, reporting a geocoder as available.
     */
    companion object { @JvmStatic @Implementation fun isPresent() = true }
}

@RunWith(RobolectricTestRunner::class)
class GeoLocationTest {
    private val js = JsSide(null)
    private val lm = shadowOf(js.app.getSystemService(LocationManager::class.java))
    private fun fix(provider: String, accuracy: Float, time: Long) =
        Location(provider).apply { this.accuracy = accuracy; this.time = time }
    private fun providers(gps: Boolean, network: Boolean) {
        lm.setProviderEnabled(GPS_PROVIDER, gps)
        lm.setProviderEnabled(NETWORK_PROVIDER, network)
    }
    /**
     * Runs the main-looper tasks due within ms of simulated time, which drives the timeouts below.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun geo(m: String, vararg args: Any?) = js.call("GeoLocation", m, *args)
    private fun Any?.num(key: String) = (this as ReadableMap).getDouble(key)

    @Test
    fun enabledProvidersAndTheNewestLastFix() {
        lm.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 5f, 1000))
        lm.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 500f, 2000))
        providers(false, false)
        assertEquals(false, geo("isLocationEnabled").value)
        // With both providers off, no last fix is returned even though both have one stored.
        assertNull(geo("getLastKnownPosition").value)
        providers(true, false)
        assertEquals(true, geo("isLocationEnabled").value)
        assertEquals(1000.0, geo("getLastKnownPosition").value.num("ts"), 0.0)
        providers(true, true)
        // The network fix has time 2000 against the GPS fix's 1000, so it wins despite its 500 m
        // accuracy.
        assertEquals(2000.0, geo("getLastKnownPosition").value.num("ts"), 0.0)
    }

    @Test
    fun currentPositionEndsOnAnAccurateFixOrAtTheTimeoutWithTheBest() {
        shadowOf(js.app).grantPermissions(ACCESS_FINE_LOCATION)
        providers(true, true)
        // The second argument, 20.0, is the accuracy the call waits for: 65 does not meet it, 15
        // does.
        fun start(timeoutMs: Double) = Settled().also {
            (js.module("GeoLocation") as GeoLocationModule).getCurrentPosition(timeoutMs, 20.0, it.promise)
        }
        val accurate = start(5000.0)
        lm.simulateLocation(fix(GPS_PROVIDER, 65f, 1000))
        idle(0)
        assertFalse(accurate.done)
        lm.simulateLocation(fix(NETWORK_PROVIDER, 15f, 2000))
        idle(0)
        assertEquals(15.0, accurate.value.num("accuracy"), 0.0)
        // Once the request ends, its listeners are removed from the location manager.
        assertTrue(lm.locationUpdateListeners.isEmpty())
        val timedOut = start(1000.0)
        lm.simulateLocation(fix(GPS_PROVIDER, 65f, 3000))
        lm.simulateLocation(fix(NETWORK_PROVIDER, 90f, 4000))
        // At 999 ms the timer has not fired; one more millisecond reaches the 1000 ms timeout.
        idle(999)
        assertFalse(timedOut.done)
        idle(1)
        // At the timeout, the more accurate of the two fixes is resolved: 65 beats 90.
        assertEquals(65.0, timedOut.value.num("accuracy"), 0.0)
        assertTrue(lm.locationUpdateListeners.isEmpty())
        providers(false, false)
        // With no provider enabled, the call resolves null instead of waiting.
        assertNull(geo("getCurrentPosition", 1000.0, 20.0).value)
    }

    @Test
    @Config(shadows = [PermissionCheckingLocationManager::class])
    fun currentPositionWithoutPermissionRejects() {
        providers(true, false)
        assertEquals("PERMISSION", geo("getCurrentPosition", 1000.0, 20.0).code)
    }

    @Test
    @Config(shadows = [MainStreetGeocoder::class])
    fun reverseGeocodeJoinsStreetNumberAndLocality() {
        // Street, house number and locality are joined with ", " in that order.
        assertEquals("Main St, 5, Springfield", geo("reverseGeocode", 55.7, 37.6, "en").value)
    }

    @Test
    fun reverseGeocodeWithoutAResultGivesNull() {
        // Without the geocoder shadow, the call must still settle, with null.
        geo("reverseGeocode", 55.7, 37.6, "en").run { assertTrue(done && value == null) }
    }
}
