/*
 * Opens an app store page from JavaScript by starting an ACTION_VIEW intent for the given URL. The
 * promise resolves on success or rejects with STORE_UNAVAILABLE. getConstants also gives
 * JavaScript a fixed "store" value.
 */
package com.evmetra

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class StoreBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  override fun getConstants(): Map<String, Any> = mapOf("store" to "direct")

  @ReactMethod
  fun openStorePage(androidMarket: String?, promise: Promise) {
    // Only URLs starting with "https:", in any letter case, are kept. Null, empty or other-scheme
    // input leaves the list empty, so the loop never runs and the promise rejects.
    val marketUrl: String? = androidMarket?.takeIf { it.startsWith("https:", ignoreCase = true) }

    for (url in listOfNotNull(marketUrl)) {
      if (tryOpen(url)) {
        promise.resolve(null)
        return
      }
    }
    promise.reject("STORE_UNAVAILABLE", "Не удалось открыть страницу приложения")
  }

  private fun tryOpen(url: String): Boolean {
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
    // context, not from an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
      reactApplicationContext.startActivity(intent)
      true
    } catch (_: ActivityNotFoundException) {
      false
    } catch (_: SecurityException) {
      false
    }
  }

  companion object {
    const val NAME = "StoreBridge"
    private const val PACKAGE = "com.evmetra"
  }
}
