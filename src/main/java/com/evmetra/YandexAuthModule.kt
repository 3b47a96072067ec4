/*
 * Gives JS one login method that passes its promise to the current MainActivity's
 * startYandexLogin, which then owns settling it. If the current activity is not a MainActivity,
 * the promise is rejected with NO_ACTIVITY.
 */
package com.evmetra

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class YandexAuthModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun login(promise: Promise) {
    val activity = reactContext.currentActivity as? MainActivity
    if (activity == null) { promise.reject("NO_ACTIVITY", "No activity"); return }
    activity.startYandexLogin(promise)
  }

  companion object {
    const val NAME = "YandexAuth"
  }
}
