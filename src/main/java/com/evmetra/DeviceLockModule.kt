/*
 * Lets JavaScript check whether the device has a screen lock and ask the user to confirm identity
 * with biometrics or the device PIN, pattern or password. authenticate shows a BiometricPrompt on
 * the UI thread and hands a shared AtomicBoolean to DeviceLockAuthCallback; the callback and the
 * error path both go through authenticateFinish, so only the first outcome resolves the promise.
 * Nothing is ever rejected: every failure resolves false.
 */
package com.evmetra

import android.app.KeyguardManager
import android.content.Context

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.concurrent.atomic.AtomicBoolean

// Разблокировка приложения ключом устройства (PIN/паттерн/пароль/биометрия).
// Результат запроса — просто true/false.
class DeviceLockModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = NAME

    // Защищено ли устройство блокировкой.
    @ReactMethod
    fun isAvailable(promise: Promise) {
      val km =
          reactApplicationContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
      // A missing service or one of another type counts as no lock.
      promise.resolve(km != null && km.isDeviceSecure)
    }

    // Без FragmentActivity промпт не показать — тогда сразу false.
    @ReactMethod
    fun authenticate(reason: String, promise: Promise) {
      // BiometricPrompt needs a FragmentActivity; any other activity, or none, resolves false at
      // once.
      val activity = currentActivity as? FragmentActivity
      if (activity == null) {
        promise.resolve(false)
        return
      }
      // Промис резолвится ровно один раз, даже если callback сработает повторно
      // или показ промпта упадёт.
      val settled = AtomicBoolean(false)
      // The prompt is built and shown on the main thread, and its callbacks run on the main
      // executor.
      activity.runOnUiThread {
        try {
          val prompt =
              BiometricPrompt(
                  activity,
                  ContextCompat.getMainExecutor(activity),
                  DeviceLockAuthCallback(settled, promise))
          val info = BiometricPrompt.PromptInfo.Builder().setTitle(reason).setAllowedAuthenticators(
                  // Биометрия или ключ устройства.
                  BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
                  .build()
          prompt.authenticate(info)
        } catch (e: Throwable) {
          // If building or showing the prompt throws, false is resolved here unless a callback has
          // already settled the promise.
          authenticateFinish(settled, promise, false)
        }
      }
    }

    companion object {
      // Имя нативного модуля, видимое из JS (NativeModules.DeviceLock).
      const val NAME = "DeviceLock"

      // Первый из ответов выигрывает и резолвит промис один раз.
      internal fun authenticateFinish(
          settled: AtomicBoolean,
          promise: Promise,
          result: Boolean,
      ) {
        // compareAndSet flips the flag once, so any later call finds it true and does nothing.
        if (settled.compareAndSet(false, true)) {
          promise.resolve(result)
        }
      }
    }
}
