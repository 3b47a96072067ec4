/*
 * Caches avatar images as files under the app cache directory for JavaScript callers. ensureFile
 * and clear both queue their work on one shared single-thread executor, so downloads and cache
 * wipes run strictly one after another and never touch the same file at once. ensureFileSync does
 * the actual work: it builds a file name from the sanitized key, returns an existing non-empty
 * file at once, and otherwise streams the URL into a temporary file that is then moved into place.
 * Outcomes reach JavaScript only through the promise.
 */
package com.evmetra

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Кэш аватаров на диске телефона.
//
// API:
//   ensureFile(url, key) — скачать url в cacheDir/avatars/<key>.jpg и вернуть путь "file://...".
//   Если файл уже на диске и непуст — не качать, сразу вернуть "file://...".
//   clear() — удалить весь кэш.
//   constants.avatarsDir — путь cacheDir/avatars.
//
// Результаты и ошибки отдаются через promise (resolve(path) / reject(code, msg)).
// Скачивание идёт на выделенном однопоточном executor'е.
class AvatarCacheModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = NAME

    /**
     * The path is reported even before the directory exists; it is created on the first download.
     */
    override fun getConstants(): Map<String, Any?> =
        mutableMapOf("avatarsDir" to avatarsDir().absolutePath)

    private fun avatarsDir(): File = File(reactApplicationContext.cacheDir, "avatars")

    // Уже на диске и непуст → "file://path" без скачивания.
    // Иначе качает url → dir/<key>.jpg (через .tmp и rename) → "file://path".
    // Бросает исключение при любой ошибке — ловит вызывающий через promise.reject.
    private fun ensureFileSync(url: String, key: String): String {
        val dir = avatarsDir()
        if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException("Не удалось создать ${dir.absolutePath}")
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so the key "u/42:x" gives the file "u_42_x.jpg".
        val safe = UNSAFE.replace(key, "_")
        val file = File(dir, "$safe.jpg")
        // A zero-length file counts as missing and is downloaded again.
        if (file.exists() && file.length() > 0L) return "file://${file.absolutePath}"
        // Bytes land in the .tmp file first, so an interrupted download never shows up as the
        // .jpg.
        val tmp = File(dir, "$safe.jpg.tmp")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 10 s to connect, 15 s between reads.
            connectTimeout = 10_000
            readTimeout = 15_000
            instanceFollowRedirects = true
        }
        try {
            conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            // The old file is removed first because renameTo may not replace an existing target;
            // copying is the fallback if the rename still fails.
            if (file.exists()) file.delete()
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        } finally {
            conn.disconnect()
            // On success the temporary file is already gone; this removes a partial one left by a
            // failure.
            if (tmp.exists()) tmp.delete()
        }
        return "file://${file.absolutePath}"
    }

    @ReactMethod
    fun ensureFile(url: String, key: String, promise: Promise) {
        io.execute {
            try {
                promise.resolve(ensureFileSync(url, key))
            } catch (e: Exception) {
                promise.reject("AVATAR_CACHE", e.message, e)
            }
        }
    }

    @ReactMethod
    fun clear(promise: Promise) {
        io.execute {
            try {
                avatarsDir().deleteRecursively()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("AVATAR_CACHE", e.message, e)
            }
        }
    }

    companion object {
        const val NAME = "AvatarCache"
        private val UNSAFE = Regex("[^a-zA-Z0-9._-]")
        /**
         * Lives in the companion, so every instance of the module shares this one thread.
         */
        private val io: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
