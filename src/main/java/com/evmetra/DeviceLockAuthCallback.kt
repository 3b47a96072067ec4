/*
 * Turns BiometricPrompt outcomes into a boolean through DeviceLockModule.authenticateFinish, so
 * only the first outcome settles the promise.
 */
package com.evmetra

import androidx.biometric.BiometricPrompt

import com.facebook.react.bridge.Promise

import java.util.concurrent.atomic.AtomicBoolean

// Callback биометрического промпта: ошибка → false, успех → true.
class DeviceLockAuthCallback(
    private val settled: AtomicBoolean,
    private val promise: Promise,
) : BiometricPrompt.AuthenticationCallback() {

      // Ошибка или отмена запроса.
      override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        DeviceLockModule.authenticateFinish(settled, promise, false)
      }

      /**
       * onAuthenticationFailed is not overridden, so a rejected attempt leaves the prompt open and
       * the promise waiting.
       */
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        DeviceLockModule.authenticateFinish(settled, promise, true)
      }
}
