/*
 * Exercises VendorPermissions, StoreBridge and DevicePerformance against Robolectric's package
 * manager, power manager and activity manager shadows. The opener test adds resolvable screens
 * step by step (nothing, then the app details screen, then vendor screens) and checks which of
 * none, fallback or vendor each opener reports.
 */
package com.evmetra

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.evmetra.host.JsSide
import com.facebook.react.bridge.BaseJavaModule
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsModulesTest {
    private val js = JsSide(null)
    private val app = js.app
    private val pm = shadowOf(app.packageManager)

    @Test
    fun openersReportVendorFallbackOrNone() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // with nothing registered every opener reports none.
        shadowOf(app).checkActivities(true)
        val openers = listOf("openAppLaunchSettings", "openAutostartSettings", "openBackgroundPopupSettings",
            "openVendorBackgroundSettings:vivo", "openVendorBackgroundSettings:other")
        // Each entry is a method name with an optional argument after the colon; results come back
        // in list order.
        fun results() = openers.map { val m = it.split(":"); js.call("VendorPermissions", m[0], *m.drop(1).toTypedArray()).value }
        assertEquals(List(5) { "none" }, results())
        // Once the app details screen for this package resolves, every opener reports fallback.
        pm.addResolveInfoForIntent(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.evmetra")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "S" } })
        assertEquals(List(5) { "fallback" }, results())
        // Registers four vendor screen components; the third also gets an intent filter for an
        // action string below.
        val screens = listOf("com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.miui.securitycenter" to "com.miui.permcenter.permissions.PermissionsEditorActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        ).map { ComponentName(it.first, it.second).also(pm::addActivityIfNotPresent) }
        pm.addIntentFilterForActivity(screens[2], IntentFilter("miui.intent.action.APP_PERM_EDITOR"))
        // The first four openers now reach a vendor screen, while openVendorBackgroundSettings
        // with other still only has the fallback.
        assertEquals(List(4) { "vendor" } + "fallback", results())
    }

    @Test
    fun batteryOptimizationsStateAndList() {
        // Reports false until the power manager shadow marks the package as exempt.
        assertEquals(false, js.call("VendorPermissions", "isIgnoringBatteryOptimizations").value)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.evmetra", true)
        assertEquals(true, js.call("VendorPermissions", "isIgnoringBatteryOptimizations").value)
        // Here the request opens the general exemption list screen and returns list.
        assertEquals("list", js.call("VendorPermissions", "requestIgnoreBatteryOptimizations").value)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun storePageOpensOnlyAnHttpsPage() {
        // StoreBridge exports a store constant, which is direct here.
        assertEquals("direct", (js.module("StoreBridge") as BaseJavaModule).constants!!["store"])
        val page = "https://example.org/app"
        val r = js.call("StoreBridge", "openStorePage", page)
        // done with no code means the promise resolved.
        assertEquals(true, r.done && r.code == null)
        assertEquals(Uri.parse(page), shadowOf(app).nextStartedActivity.data)
        for (url in listOf("market://details?id=com.evmetra", null))
            assertEquals("STORE_UNAVAILABLE", js.call("StoreBridge", "openStorePage", url).code)
        // Neither the market link nor null started any activity.
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(app).checkActivities(true)
        // With activity checks on and nothing resolving the page, even an https link rejects.
        assertEquals("STORE_UNAVAILABLE", js.call("StoreBridge", "openStorePage", page).code)
    }

    @Test
    fun devicePerformanceConstants() {
        val am = app.getSystemService(ActivityManager::class.java)!!
        shadowOf(am).setMemoryClass(192)
        // 6 shl 30 is 6 GiB (6442450944 bytes), which the module reports as a Double.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6L shl 30 })
        val c = (js.module("DevicePerformance") as BaseJavaModule).constants!!
        // CPU count, SDK level and SoC model come straight from the runtime and Build.
        assertEquals(Runtime.getRuntime().availableProcessors(), c["cpuCount"])
        assertEquals(192, c["memoryClass"])
        assertEquals((6L shl 30).toDouble(), c["totalRamBytes"])
        assertEquals(Build.VERSION.SDK_INT, c["sdkInt"])
        assertEquals(Build.SOC_MODEL, c["socModel"])
    }
}
