/*
 * Gives JS one scan method that passes the prompt and its promise to the current MainActivity's
 * startQrScan, which then owns settling it. If the current activity is not a MainActivity, the
 * promise is rejected with NO_ACTIVITY.
 */
package com.evmetra

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class QrScannerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun scan(prompt: String, promise: Promise) {
    val activity = reactContext.currentActivity as? MainActivity
    if (activity == null) { promise.reject("NO_ACTIVITY", "No activity"); return }
    activity.startQrScan(prompt, promise)
  }

  companion object {
    const val NAME = "QrScanner"
  }
}
