/*
 * Writes diagnostic text lines to one file per day under the app's files directory, only while
 * logging is turned on. The on/off switch is kept in preferences and loaded by init. init must run
 * first, because without an app context every write, list and clear call does nothing. All file
 * work is queued on one background thread, which owns the rotation fields. Writes stop for the
 * rest of the day once that day's file reaches the size cap.
 */
package app.torbevia.core

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Local file logger with daily files and 7-day retention.
 *
 * - Daily log files: logs/kimo_dd_MM_yyyy.log
 * - Files older than 7 days are deleted on [init]
 */
object FileLogger {

    private const val LOG_DIR_NAME = "logs"
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes; once today's file reaches this, lines are dropped until
     * the date changes.
     */
    private const val MAX_SIZE_BYTES = 5L * 1024 * 1024 // 5 MB per file

    private var appContext: Context? = null
    private val fileDateFormat = DateTimeFormatter.ofPattern("dd_MM_yyyy", Locale.ROOT)
    private val timestampFormat = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /** Single-thread executor for serial file I/O. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Cached rotation state, only touched on the executor thread. */
    private var currentLogDate: String? = null
    /**
     * Running byte count for the current day's file, read from disk when the date changes.
     */
    private var currentLogSize: Long = 0L
    private var logFull: Boolean = false

    /** Whether diagnostic logging is enabled; persisted in preferences. */
    @Volatile
    var enabled = false
        private set

    /**
     * The flag changes at once in memory; apply() writes it to preferences asynchronously.
     */
    fun setEnabled(context: Context, value: Boolean) {
        enabled = value
        context.applicationContext
            .getSharedPreferences("kimo_diag", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", value)
            .apply()
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.applicationContext
            .getSharedPreferences("kimo_diag", Context.MODE_PRIVATE)
        enabled = prefs.getBoolean("enabled", false)
        // Old-log cleanup runs on the logger thread
        executor.execute { deleteOldLogs() }
    }

    fun log(level: String, tag: String, msg: String) {
        if (!enabled) return
        // Gives a line such as "2024-05-01T12:00:00+03:00 W/Tag: text", using ISO offset
        // date-time.
        val line = "${currentTimestamp()} $level/$tag: $msg"
        appendLines(listOf(line))
    }

    /** Always logs to Logcat as a warning and, if enabled, to the log file. */
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
        log("W", tag, msg)
    }

    /** Returns today's log file, or null before [init]. */
    fun getCurrentLogFile(): File? {
        val dir = getLogDir(appContext ?: return null)
        return File(dir, todayLogFileName())
    }

    /** Returns all log files sorted by modification date descending (newest first). */
    fun listLogFiles(): List<File> {
        val ctx = appContext ?: return emptyList()
        return getLogDir(ctx).listFiles()?.toList()?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    fun appendLines(lines: List<String>) {
        // Checked again here because callers can reach appendLines directly. An empty batch queues
        // no task.
        if (!enabled || lines.isEmpty()) return
        val ctx = appContext ?: return
        executor.execute { writeLines(ctx, lines) }
    }

    private fun deleteOldLogs() {
        val ctx = appContext ?: return
        // Any file last modified more than 7 × 24 hours before now is deleted, whatever its name.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        try {
            getLogDir(ctx).listFiles()?.forEach { file ->
                if (file.lastModified() < cutoff) file.delete()
            }
        } catch (e: Exception) {
            Log.w("FileLogger", "cleanup failed", e)
        }
    }

    /** Deletes all log files and resets rotation state. */
    fun clearAll() {
        val ctx = appContext ?: return
        executor.execute { clearLogFiles(ctx) }
    }

    private fun clearLogFiles(context: Context) {
        try {
            getLogDir(context).listFiles()?.forEach { it.delete() }
            // Clearing the date makes the next write read today's size from disk again, which is 0
            // after deletion, so logging resumes.
            currentLogDate = null
            currentLogSize = 0L
            logFull = false
        } catch (e: Exception) {
            Log.w("FileLogger", "clearAll failed", e)
        }
    }

    /**
     * Creates the logs directory on first use so later listFiles and writes find it.
     */
    private fun getLogDir(context: Context): File =
        File(context.filesDir, LOG_DIR_NAME).also { if (!it.exists()) it.mkdirs() }

    private fun currentTimestamp(): String =
        OffsetDateTime.now().format(timestampFormat)

    private fun todayLogFileName(): String {
        val today = LocalDate.now().format(fileDateFormat)
        return "kimo_$today.log"
    }

    private fun writeLines(context: Context, lines: List<String>) {
        try {
            val logDir = getLogDir(context)
            val today = LocalDate.now().format(fileDateFormat)
            val file = File(logDir, "kimo_$today.log")

            // Reset rotation state on date change
            if (currentLogDate != today) {
                currentLogDate = today
                currentLogSize = if (file.exists()) file.length() else 0L
                logFull = currentLogSize >= MAX_SIZE_BYTES
            }
            if (logFull) return

            val text = buildString {
                lines.forEach { appendLine(it) }
            }
            val bytes = text.toByteArray(Charsets.UTF_8)
            // Opens in append mode, so each batch is added after earlier lines.
            FileOutputStream(file, true).use { it.write(bytes, 0, bytes.size) }
            currentLogSize += bytes.size
            // A whole batch is written before the check, so the file can pass the cap once:
            // 5,242,000 bytes plus a 1,000-byte batch gives 5,243,000, and only later batches are
            // dropped.
            if (currentLogSize >= MAX_SIZE_BYTES) logFull = true
        } catch (e: IOException) {
            Log.w("FileLogger", "write failed", e)
        }
    }
}
