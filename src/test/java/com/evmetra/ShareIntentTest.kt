/*
 * Checks how ACTION_SEND and ACTION_SEND_MULTIPLE intents given to MainActivity are captured and
 * how the ShareIntent module hands the payload to JavaScript exactly once. The payload is held in
 * ShareIntentHandler, outside any one activity, so each test clears it afterwards.
 */
package com.evmetra

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.evmetra.host.JsSide
import com.evmetra.host.forgetFileProviderRoots
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShareIntentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Takes any leftover payload so the next test starts empty.
     */
    @After fun drop() { ShareIntentHandler.takePayload() }

    /**
     * Returns the pending share, or null when none is waiting; reading it also takes it.
     */
    private fun consume(js: JsSide) = js.call("ShareIntent", "consumePendingShare").value as ReadableMap?

    private fun file(name: String, text: String): Uri {
        val f = File(app.cacheDir, name).apply { writeText(text) }
        forgetFileProviderRoots()
        return FileProvider.getUriForFile(app, "com.evmetra.diagfileprovider", f)
    }

    /**
     * Every share targets MainActivity with a catch-all type unless the test sets a narrower one.
     */
    private fun send(action: String) = Intent(action).setClass(app, MainActivity::class.java).setType("*/*")

    @Test
    fun textShareIsTakenOnceAndNormalLaunchLeavesNothing() {
        val js = JsSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // A normal launch leaves nothing to consume.
        assertNull(consume(js))
        Robolectric.buildActivity(MainActivity::class.java,
            send(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).setup()
        // The share arrives through a second activity, yet this JsSide, built on the first
        // activity, still receives it.
        val shared = consume(js)!!
        assertEquals("hello", shared.getString("text"))
        // A text share carries the text and an empty items array.
        assertEquals(0, shared.getArray("items")!!.size())
        assertNull(consume(js))
    }

    @Test
    fun filesFromProviderAtLaunchAndThroughNewIntent() {
        val uri = file("report.pdf", "12345")
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            send(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)).setup()
        val js = JsSide(controller.get())
        val item = consume(js)!!.getArray("items")!!.getMap(0)!!
        assertEquals(uri.toString(), item.getString("uri"))
        assertEquals("application/pdf", item.getString("mime"))
        assertEquals("report.pdf", item.getString("fileName"))
        // Name, MIME type and size come from the provider URI: report.pdf gives application/pdf
        // and the 5 bytes written.
        assertEquals(5.0, item.getDouble("size"), 0.0)

        val many = arrayListOf(file("a.txt", "a"), file("b.png", "bb"))
        val intent = send(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many)
        // A share delivered to a running activity as a new intent is captured the same way.
        controller.newIntent(intent)
        val items = consume(js)!!.getArray("items")!!
        assertEquals(listOf("a.txt" to "text/plain", "b.png" to "image/png"),
            (0 until items.size()).map { items.getMap(it)!!.let { m -> m.getString("fileName") to m.getString("mime") } })
        assertEquals(2.0, items.getMap(1)!!.getDouble("size"), 0.0)
        // The activity's intent is replaced by the new one.
        assertEquals(intent, controller.get().intent)
        // The payload can be taken only once, so the second read is null.
        assertNull(consume(js))
    }
}
