/*
 * Opens Android settings screens, or fixed third-party activities named by package and class,
 * where the user can exempt the app from battery optimization or background-start limits. It
 * reports to JS a string naming what actually opened. Each opener tries its candidate intents in
 * order, then hands the rest to startOrFallback. That helper tries the given intent, then the
 * app's details page. Every promise is resolved exactly once and never rejected, because each
 * failed start is caught and turned into a weaker result.
 */
package com.evmetra

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Opens the OS and vendor screens where the user can lift battery-optimization and
 * background-start restrictions for the app. Each opener reports which screen was reached.
 */
class VendorPermissionsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * React Native exposes the module to JS under the name returned here, so changing NAME changes
     * the JS-side key.
     */
    override fun getName(): String = NAME

    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        // getSystemService may return null, and then the result is false rather than an error.
        val pm = reactContext.getSystemService(PowerManager::class.java)
        promise.resolve(
            pm?.isIgnoringBatteryOptimizations(reactContext.packageName) ?: false
        )
    }

    /**
     * Try Huawei's "App launch" / "Protected apps" screens in order. Reports "vendor" when one of
     * them opened, otherwise falls back like [startOrFallback].
     */
    @ReactMethod
    fun openAppLaunchSettings(promise: Promise) {
        // The list order is the preference order: the first component whose start does not throw
        // wins.
        val candidates = listOf(
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            ),
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                )
            )
        )
        for (intent in candidates) {
            // Starting from the application context rather than an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, or Android throws instead of opening the screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                reactContext.startActivity(intent)
                promise.resolve("vendor")
                // Returning here keeps the fallback after the loop from resolving the promise a
                // second time.
                return
            } catch (_: Exception) {
                // Try the next candidate.
            }
        }
        // No vendor screen opened: fall back to the app's details page.
        promise.resolve(startOrFallback(Intent()))
    }

    /** MIUI "Autostart" screen, falling back to the app's details page. */
    @ReactMethod
    fun openAutostartSettings(promise: Promise) {
        val xiaomi = Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        )
        promise.resolve(startOrFallback(xiaomi))
    }

    /** MIUI's permission editor for this app (where "Background popup windows" lives). */
    @ReactMethod
    fun openBackgroundPopupSettings(promise: Promise) {
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
            setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity"
            )
            // The extra passes this app's package name to the target. No flag is added here
            // because startOrFallback adds FLAG_ACTIVITY_NEW_TASK itself.
            putExtra("extra_pkgname", reactContext.packageName)
        }
        promise.resolve(startOrFallback(intent))
    }

    /**
     * Try the known background-start screens of the given vendor ("coloros", "vivo", "samsung").
     * Reports "vendor" when one of them opened; otherwise (also for any other kind) falls back like
     * [startOrFallback].
     */
    @ReactMethod
    fun openVendorBackgroundSettings(kind: String, promise: Promise) {
        // Unknown kinds map to an empty list, so the loop is skipped and only the fallback runs.
        // For example, "coloros" tries four components before falling back.
        val candidates = when (kind) {
            "coloros" -> listOf(
                "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
                "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
                // OnePlus security app
                "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
            )
            "vivo" -> listOf(
                "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
            )
            "samsung" -> listOf(
                "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
                "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
                "com.samsung.android.sm" to "com.samsung.android.sm.ui.battery.BatteryActivity"
            )
            else -> emptyList()
        }
        for ((pkg, cls) in candidates) {
            // A fresh Intent is built for each pair. Any exception from startActivity, not only a
            // missing activity, moves on to the next pair.
            val intent = Intent().setComponent(ComponentName(pkg, cls))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                reactContext.startActivity(intent)
                promise.resolve("vendor")
                return
            } catch (_: Exception) {
            }
        }
        // The empty Intent goes through startOrFallback, which reports "vendor" only if starting
        // it succeeds. Otherwise the details page decides between "fallback" and "none".
        promise.resolve(startOrFallback(Intent()))
    }

    /**
     * Ask Android to exempt the app from battery optimization. Uses the direct system dialog only
     * when the manifest requests REQUEST_IGNORE_BATTERY_OPTIMIZATIONS; otherwise opens the list of
     * optimized apps.
     */
    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        // Possible results are "list" when the optimized-apps list opened, or "vendor", "fallback"
        // or "none" from startOrFallback. An opened system dialog is reported as "vendor".
        if (!hasDirectBatteryRequestPermission()) {
            promise.resolve(openBatteryOptimizationList())
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${reactContext.packageName}")
        }
        promise.resolve(startOrFallback(intent))
    }

    private fun hasDirectBatteryRequestPermission(): Boolean = try {
        // requestedPermissions is null when the manifest requests none. The ?. call with == true
        // turns that into false, and any exception from the lookup also gives false.
        reactContext.packageManager
            .getPackageInfo(reactContext.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
            ?.contains(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == true
    } catch (_: Exception) {
        false
    }

    /**
     * Reports "list" when the system list opened. If that start throws, it falls through to
     * startOrFallback with an empty Intent.
     */
    private fun openBatteryOptimizationList(): String {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            reactContext.startActivity(intent)
            "list"
        } catch (_: Exception) {
            startOrFallback(Intent())
        }
    }

    /** Report what was reachable: "vendor" when [intent] opened, "fallback" for the app's own
     *  details page, "none" when nothing opened. */
    private fun startOrFallback(intent: Intent): String {
        // The flag is set on the caller's intent, so callers need not add it; adding it again
        // changes nothing, since addFlags only ORs bits in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            reactContext.startActivity(intent)
            "vendor"
        } catch (_: Exception) {
            // Any exception from the first start, including a missing component or a
            // SecurityException, leads to this package's details page.
            val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${reactContext.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                // Success here gives "fallback" and a second exception gives "none", so the caller
                // always receives one of three strings.
                reactContext.startActivity(details)
                "fallback"
            } catch (_: Exception) {
                "none"
            }
        }
    }

    companion object {
        const val NAME = "VendorPermissions"
    }
}
