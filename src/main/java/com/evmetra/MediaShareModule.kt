/*
 * Hands a local file to another app by wrapping it in a FileProvider content URI under the app's
 * ".diagfileprovider" authority and opening the system chooser with ACTION_SEND. It requires a
 * foreground activity and an existing file, rejecting with a distinct code for each. The promise
 * resolves once the chooser starts, not when the user picks an app.
 */
package com.evmetra

import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * Нативное «Открыть с помощью» для медиа: startActivity с ACTION_SEND
 * через системный выбор приложения.
 */
class MediaShareModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "MediaShare"
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun shareFile(path: String, mime: String, promise: Promise) {
    // This is null while no activity is in the foreground.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("no_activity", "Нет активной активити")
      return
    }
    val file = File(path.removePrefix("file://"))
    if (!file.exists()) {
      promise.reject("no_file", "Файла нет на устройстве")
      return
    }
    try {
      val uri = FileProvider.getUriForFile(
        reactApplicationContext,
        "${reactApplicationContext.packageName}.diagfileprovider",
        file
      )
      val intent = Intent(Intent.ACTION_SEND).apply {
        // A blank MIME type falls back to a generic binary type.
        type = if (mime.isBlank()) "application/octet-stream" else mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // The receiving app gets read access to the content URI only through this grant.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      activity.startActivity(Intent.createChooser(intent, null))
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("share_failed", e)
    }
  }
}
