/*
 * Exposes a file logger to JavaScript as the "DiagLog" native module. Script code pushes batches
 * of text lines, wipes or toggles logging, reads a status snapshot, and hands the current log file
 * to another app. All log state lives in FileLogger, and this class only converts bridge types
 * (ReadableArray, Promise, WritableMap) to and from it. Sharing needs a file provider registered
 * under the package name plus ".diagfileprovider", and it needs a foreground activity.
 */
package com.evmetra

import android.content.Intent
import androidx.core.content.FileProvider
import app.torbevia.core.FileLogger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

// Мост к файловому логгеру: append/clear/setEnabled/getStatus управляют записью,
// share — отдаёт текущий файл в системный share sheet.
class DiagLogModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun append(entries: ReadableArray) {
        // Null entries in the array are skipped, so the logger may get fewer lines than were sent.
        // An empty array passes an empty list through.
        val lines = ArrayList<String>(entries.size())
        for (i in 0 until entries.size()) {
            entries.getString(i)?.let { lines.add(it) }
        }
        FileLogger.appendLines(lines)
    }

    @ReactMethod
    fun clear() {
        FileLogger.clearAll()
    }

    @ReactMethod
    fun setEnabled(enabled: Boolean) {
        // Enabling is the only call here that passes the application context to the logger.
        FileLogger.setEnabled(reactApplicationContext, enabled)
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        try {
            val files = FileLogger.listLogFiles()
            val today = FileLogger.getCurrentLogFile()
            // A missing current file, or one not created yet, reports 0 bytes instead of failing.
            val todayBytes = if (today?.exists() == true) today.length() else 0L

            val map = Arguments.createMap()
            map.putBoolean("enabled", FileLogger.enabled)
            // The byte count goes over as a double because the bridge map has no long type. It
            // stays exact up to 2^53 bytes.
            map.putDouble("todayBytes", todayBytes.toDouble())
            val arr = Arguments.createArray()
            for (f in files) {
                arr.pushString(f.name)
            }
            map.putArray("files", arr)
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("status_failed", e)
        }
    }

    @ReactMethod
    fun share(promise: Promise) {
        val file = FileLogger.getCurrentLogFile()
        // An empty file counts as no file: this rejects with "no_logs" before the activity is
        // checked.
        if (file == null || !file.exists() || file.length() == 0L) {
            promise.reject("no_logs", "Логов пока нет")
            return
        }
        val activity = currentActivity
        if (activity == null) {
            promise.reject("no_activity", "Нет активной активити")
            return
        }
        try {
            // The authority must match a FileProvider declared for this package. If it doesn't,
            // getUriForFile throws and the promise rejects with "share_failed".
            val authority = reactApplicationContext.packageName + ".diagfileprovider"
            val uri = FileProvider.getUriForFile(reactApplicationContext, authority, file)
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // This lets the chosen receiving app read the content URI for this intent.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(sendIntent, null).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(chooser)
            // The promise resolves once the chooser has started, not when the user picks a target
            // or finishes sending.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("share_failed", e)
        }
    }

    companion object {
        const val NAME = "DiagLog"
    }
}
