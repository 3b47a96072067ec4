/*
 * Registers the app's native modules with React Native. Each module is built around the same
 * application context, and the package supplies no custom view managers.
 */
package app.torbevia.core

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.evmetra.AudioAnalyzerModule
import com.evmetra.AvatarCacheModule
import com.evmetra.CallScreenModule
import com.evmetra.CloudKeyModule
import com.evmetra.DeviceLockModule
import com.evmetra.DevicePerformanceModule
import com.evmetra.DiagLogModule
import com.evmetra.EmojiSupportModule
import com.evmetra.GeoLocationModule
import com.evmetra.GoogleAuthModule
import com.evmetra.HmsAvailabilityModule
import com.evmetra.KeyboardInsetsModule
import com.evmetra.MediaCryptoModule
import com.evmetra.MediaShareModule
import com.evmetra.NativeTimerModule
import com.evmetra.OngoingCallModule
import com.evmetra.QrScannerModule
import com.evmetra.SessionKeyModule
import com.evmetra.StoreBridgeModule
import com.evmetra.SystemBarsModule
import com.evmetra.TextFormatMenuModule
import com.evmetra.VendorPermissionsModule
import com.evmetra.VideoNoteCropModule
import com.evmetra.VkAuthModule
import com.evmetra.YandexAuthModule

class KimoReactPackage : ReactPackage {
    /**
     * React Native calls this when it builds its module registry, so a fresh set of module
     * instances is created on each call. Every entry shares the given context. Adding a module
     * means appending its constructor here. A module class not listed here is never instantiated
     * by this package.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            HmsAvailabilityModule(reactContext),
            VendorPermissionsModule(reactContext),
            CallScreenModule(reactContext),
            OngoingCallModule(reactContext),
            AvatarCacheModule(reactContext),
            MediaCryptoModule(reactContext),
            CloudKeyModule(reactContext),
            AudioAnalyzerModule(reactContext),
            YandexAuthModule(reactContext),
            GoogleAuthModule(reactContext),
            VkAuthModule(reactContext),
            SystemBarsModule(reactContext),
            TextFormatMenuModule(reactContext),
            KeyboardInsetsModule(reactContext),
            DiagLogModule(reactContext),
            QrScannerModule(reactContext),
            EmojiSupportModule(reactContext),
            MediaShareModule(reactContext),
            DevicePerformanceModule(reactContext),
            VideoNoteCropModule(reactContext),
            GeoLocationModule(reactContext),
            NativeTimerModule(reactContext),
            SessionKeyModule(reactContext),
            DeviceLockModule(reactContext),
            StoreBridgeModule(reactContext),
        )

    /**
     * No native UI components are exposed, so an empty list is returned.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
