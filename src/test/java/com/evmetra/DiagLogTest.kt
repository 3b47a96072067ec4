/*
 * Checks the DiagLog and MediaShare modules against real files. Appends reach today's log only
 * while logging is enabled, and status reports its size and files. Share opens a chooser with a
 * content URI from the app's file provider, clear empties the folder, and FileLogger.init drops
 * logs older than a week.
 */
package com.evmetra

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.torbevia.core.FileLogger
import com.evmetra.host.JsSide
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagLogTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = JsSide(activity)
    private val logs = File(js.app.filesDir, "logs")

    /** The chooser's send intent: type and content URI. */
    private fun chosen(): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The receiving app can open the content URI only because the send intent grants read
        // permission.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return "${send.type} ${send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}"
    }

    @Test
    fun diagLogWritesTodaysFileOnlyWhileEnabledAndSharesIt() {
        val today = File(logs, "kimo_" + SimpleDateFormat("dd_MM_yyyy", Locale.ROOT).format(Date()) + ".log")
        // Sent before setEnabled, this "off" line must not reach the file, as the later readText
        // shows.
        js.call("DiagLog", "append", JSONArray(listOf("off")))
        js.call("DiagLog", "setEnabled", true)
        assertTrue(js.app.getSharedPreferences("kimo_diag", Context.MODE_PRIVATE).getBoolean("enabled", false))
        // The null entry is skipped, so the file gets "a" and "b" on their own lines.
        js.call("DiagLog", "append", JSONArray(listOf("a", null, "b")))
        // The append is awaited by polling, for up to 3000 ms, before the contents are read.
        js.await(3000) { today.length() > 0 }
        assertEquals("a\nb\n", today.readText())

        val status = js.call("DiagLog", "getStatus").value as ReadableMap
        assertTrue(status.getBoolean("enabled"))
        // todayBytes counts "a\nb\n": two letters plus two newlines give 4.
        assertEquals(4.0, status.getDouble("todayBytes"), 0.0)
        assertEquals(listOf(today.name), status.getArray("files")!!.toArrayList())

        assertTrue(js.call("DiagLog", "share").value as Boolean)
        assertEquals("text/plain content://com.evmetra.diagfileprovider/logs/${today.name}", chosen())

        js.call("DiagLog", "clear")
        js.await(3000) { logs.list()!!.isEmpty() }
        // With no log files left, share rejects with no_logs and starts no chooser.
        assertEquals("no_logs", js.call("DiagLog", "share").code)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun initDropsWeekOldLogsAndShareNeedsAnActivity() {
        logs.mkdirs()
        // Seven days and one minute old, just past the week cut-off; the file at six days must
        // survive.
        val old = File(logs, "kimo_01_01_2020.log").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 7 * 86_400_000L - 60_000) }
        val recent = File(logs, "kimo_02_01_2020.log").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 6 * 86_400_000L) }
        FileLogger.init(js.app)
        js.await(3000) { !old.exists() }
        assertFalse(old.exists())
        assertTrue(recent.exists())

        FileLogger.getCurrentLogFile()!!.writeText("line\n")
        // A JsSide without an activity makes share reject with no_activity, even though a log file
        // exists.
        assertEquals("no_activity", JsSide(null).call("DiagLog", "share").code)
    }

    @Test
    fun mediaShareOpensAChooserForAnExistingFile() {
        val video = File(js.app.filesDir, "v.mp4").apply { writeText("v") }
        val blob = File(js.app.cacheDir, "b.bin").apply { writeText("b") }
        assertTrue(js.call("MediaShare", "shareFile", video.path, "video/mp4").value as Boolean)
        assertEquals("video/mp4 content://com.evmetra.diagfileprovider/files/v.mp4", chosen())
        assertTrue(js.call("MediaShare", "shareFile", "file://" + blob.path, " ").value as Boolean)
        // Files under filesDir map to the provider's files path, and files under cacheDir map to
        // its cache path.
        assertEquals("application/octet-stream content://com.evmetra.diagfileprovider/cache/b.bin", chosen())

        assertEquals("no_file", js.call("MediaShare", "shareFile", File(js.app.filesDir, "gone").path, "").code)
        assertEquals("no_activity", JsSide(null).call("MediaShare", "shareFile", video.path, "").code)
    }
}
