/*
 * Checks DeviceLock. isAvailable follows whether the keyguard reports a secure device, and
 * authenticate resolves true on a biometric success and false on an error. Its callback settles
 * the promise only for the first outcome.
 */
package com.evmetra

import android.app.Activity
import android.app.KeyguardManager
import android.os.Looper.getMainLooper
import androidx.biometric.BiometricPrompt.AuthenticationResult
import com.evmetra.host.JsSide
import com.evmetra.host.Settled
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class DeviceLockTest {
    @Test
    fun isAvailableFollowsTheKeyguardAndAuthenticateResolvesThePromptsOutcome() {
        val js = JsSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val km = shadowOf(js.app.getSystemService(KeyguardManager::class.java))
        for (secure in listOf(true, false)) {
            km.setIsDeviceSecure(secure)
            assertEquals(secure, js.call("DeviceLock", "isAvailable").value)
        }
        km.setIsDeviceSecure(true)
        val module = js.module("DeviceLock") as DeviceLockModule
        // Each prompt must still be pending after the main looper runs, so its outcome comes only
        // from the shadow's simulated session.
        fun prompt(outcome: () -> Unit): Any? {
            val s = Settled()
            module.authenticate("Unlock", s.promise)
            shadowOf(getMainLooper()).idle()
            assertFalse(s.done)
            outcome()
            shadowOf(getMainLooper()).idle()
            return s.value
        }
        assertEquals(true, prompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        // An error with code 5 resolves false rather than rejecting.
        assertEquals(false, prompt { ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Canceled") })
        // A plain Activity in place of a MainActivity also makes authenticate resolve false.
        assertEquals(false, JsSide(Robolectric.setupActivity(Activity::class.java)).call("DeviceLock", "authenticate", "Unlock").value)
    }

    @Test
    fun onlyTheFirstOutcomeResolves() {
        val s = Settled()
        // The success result is built by reflection from the first declared constructor of
        // AuthenticationResult.
        val success = AuthenticationResult::class.java.declaredConstructors[0].run { isAccessible = true; newInstance(null, 1) }
        DeviceLockAuthCallback(AtomicBoolean(), s.promise).run {
            onAuthenticationError(5, "Canceled")
            onAuthenticationSucceeded(success as AuthenticationResult)
        }
        // The error came first, so the later success cannot change the resolved false.
        assertEquals(false, s.value)
    }
}
