/*
 * Gives JavaScript one-shot location reads, reverse geocoding into a short address string, and
 * control of the LiveLocationService foreground service for continuous sharing. Position reads use
 * only those of the gps and network providers that are enabled. getCurrentPosition subscribes to
 * both on the main looper and resolves with the most accurate fix, either once a fix meets the
 * wanted accuracy or when the timeout fires. Several failures resolve null instead of rejecting:
 * no enabled provider, a missing geocoder, geocoding errors. A missing permission rejects with
 * "PERMISSION".
 */
package com.evmetra

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.util.Locale

// Нативный мост геопозиции через LocationManager (провайдеры gps и network),
// обратного геокодирования и трансляции местоположения через LiveLocationService.
class GeoLocationModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    private fun getManager(): LocationManager =
        reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * accuracy is the fix's radius in meters, and ts is its epoch-millisecond time. "heading" is
     * only present when the fix carries a bearing.
     */
    private fun toMap(location: Location): WritableMap = Arguments.createMap().apply {
        putDouble("lat", location.latitude)
        putDouble("lon", location.longitude)
        putDouble("accuracy", location.accuracy.toDouble())
        putDouble("ts", location.time.toDouble())
        if (location.hasBearing()) {
            putDouble("heading", location.bearing.toDouble())
        }
    }

    @ReactMethod
    fun isLocationEnabled(promise: Promise) {
        val manager = getManager()
        // This only checks provider switches, not whether location permission is granted.
        val enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        promise.resolve(enabled)
    }

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun getLastKnownPosition(promise: Promise) {
        try {
            val manager = getManager()
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { manager.isProviderEnabled(it) }
            // This picks the newest cached fix, not the most accurate one. For example, a gps fix
            // at time 1000 with accuracy 50 loses to a network fix at time 2000 with accuracy 500.
            // The result is null when nothing is enabled or nothing is cached.
            val newest = providers
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            promise.resolve(newest?.let { toMap(it) })
        } catch (e: SecurityException) {
            promise.reject("PERMISSION", "нет разрешения на геопозицию", e)
        }
    }

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun getCurrentPosition(timeoutMs: Double, desiredAccuracy: Double, promise: Promise) {
        // The listener and the timeout both run on the main looper and share the local variables
        // below through closures.
        val mainHandler = Handler(Looper.getMainLooper())
        var bestLocation: Location? = null
        var finished = false
        var timeoutRunnable: Runnable? = null
        var listenerRef: LocationListener? = null

        // The finished guard makes this run once. Whichever of the listener or the timeout comes
        // first cancels the pending timeout, unregisters the listener from every provider, and
        // resolves. Later calls do nothing.
        fun finishCurrentPosition() {
            if (finished) return
            finished = true
            timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            listenerRef?.let { getManager().removeUpdates(it) }
            promise.resolve(bestLocation?.let { toMap(it) })
        }

        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // A smaller accuracy value is a tighter fix, so the lowest one seen so far is
                // kept.
                if (bestLocation == null || loc.accuracy < bestLocation!!.accuracy) {
                    bestLocation = loc
                }
                // For example, with desiredAccuracy 20, fixes of 65 and then 15 finish on the
                // second fix with 15. If no fix reaches 20, the timeout resolves with the best fix
                // seen, or null if none arrived.
                if (loc.accuracy <= desiredAccuracy) finishCurrentPosition()
            }
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        listenerRef = listener

        try {
            val manager = getManager()
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { manager.isProviderEnabled(it) }

            if (providers.isEmpty()) {
                // Нет включённых провайдеров — отдаём null
                finished = true
                promise.resolve(null)
                return
            }

            // One listener is registered on every enabled provider, with at least 1 second between
            // updates and no minimum distance.
            providers.forEach { provider ->
                manager.requestLocationUpdates(provider, 1_000L, 0f, listener, Looper.getMainLooper())
            }

            val timeoutAction = Runnable { finishCurrentPosition() }
            timeoutRunnable = timeoutAction
            // timeoutMs is truncated, so 5000.9 waits 5000 ms. The timer starts only after every
            // provider has been registered.
            mainHandler.postDelayed(timeoutAction, timeoutMs.toLong())
        } catch (e: SecurityException) {
            // Marking finished before rejecting stops any fix that already arrived from also
            // resolving the promise.
            finished = true
            getManager().removeUpdates(listener)
            promise.reject("PERMISSION", "нет разрешения на геопозицию", e)
        } catch (e: Exception) {
            // Прочие ошибки — позиция недоступна, отдаём null
            finished = true
            getManager().removeUpdates(listener)
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun reverseGeocode(lat: Double, lon: Double, lang: String, promise: Promise) {
        if (!Geocoder.isPresent()) {
            promise.resolve(null)
            return
        }
        // The language tag becomes the geocoder locale, so address names come back in that
        // language where available.
        val geocoder = Geocoder(reactApplicationContext, Locale.forLanguageTag(lang))

        try {
            // From API 33 on, the result arrives through the listener. Both its error and success
            // paths resolve, and an empty address list gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val callback = object : Geocoder.GeocodeListener {
                    override fun onError(errorMessage: String?) {
                        promise.resolve(null)
                    }
                    override fun onGeocode(addresses: MutableList<Address>) {
                        promise.resolve(addresses.firstOrNull()?.let { formatAddress(it) })
                    }
                }
                // С API 33 — асинхронная перегрузка с коллбэком
                geocoder.getFromLocation(lat, lon, 1, callback)
            } else {
                // До API 33 getFromLocation синхронный — выполняем в отдельном потоке
                Thread {
                    // runCatching turns any failure of the blocking lookup, such as a network or
                    // I/O error, into null.
                    val address = runCatching {
                        @Suppress("DEPRECATION")
                        geocoder.getFromLocation(lat, lon, 1)
                    }.getOrNull()?.firstOrNull()
                    promise.resolve(address?.let { formatAddress(it) })
                }.start()
            }
        } catch (e: Exception) {
            // This only catches errors thrown while starting the lookup. Results that arrive later
            // settle the promise themselves.
            promise.resolve(null)
        }
    }

    /**
     * The street name and house number are joined, then the locality, or the sub-admin area when
     * there is no locality. For example, "Main St", "5" and "Springfield" give "Main St, 5,
     * Springfield". If every part is blank, it falls back to the first address line, which can be
     * null.
     */
    private fun formatAddress(address: Address): String? {
        val parts = listOf(
            listOfNotNull(address.thoroughfare, address.subThoroughfare).joinToString(", "),
            address.locality ?: address.subAdminArea,
        )
        return parts.filter { !it.isNullOrBlank() }.joinToString(", ")
            .ifBlank { address.getAddressLine(0) }
    }

    @ReactMethod
    fun startLiveSharing(
        untilEpochMs: Double,
        title: String,
        stopLabel: String,
        channelName: String,
        promise: Promise,
    ) {
        val context = reactApplicationContext
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough to start sharing.
        if (!fine && !coarse) {
            promise.reject("PERMISSION", "нет разрешения на геопозицию")
            return
        }
        val intent = Intent(context, LiveLocationService::class.java).apply {
            // The end time is passed to the service as epoch milliseconds, with the fractional
            // part dropped.
            putExtra("until", untilEpochMs.toLong())
            putExtra("title", title)
            putExtra("stopLabel", stopLabel)
            putExtra("channelName", channelName)
        }
        try {
            // On Android 8 and later, the started service must promote itself with startForeground
            // soon after it starts.
            ContextCompat.startForegroundService(context, intent)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("START_FAILED", "не удалось запустить трансляцию: ${e.javaClass.simpleName}", e)
        }
    }

    @ReactMethod
    fun stopLiveSharing(promise: Promise) {
        val context = reactApplicationContext
        // This resolves whether or not the service was running.
        context.stopService(Intent(context, LiveLocationService::class.java))
        promise.resolve(null)
    }

    @ReactMethod
    fun updateLiveSharing(untilEpochMs: Double, title: String, stopLabel: String, promise: Promise) {
        // Unlike startLiveSharing, there is no permission check here. updateTracking's return
        // value goes straight back to JavaScript.
        promise.resolve(LiveLocationService.updateTracking(untilEpochMs.toLong(), title, stopLabel))
    }

    companion object {
        const val NAME = "GeoLocation"
    }
}
