/*
 * The start: under Robolectric, Android starts MainApplication and creates and resumes
 * MainActivity, with a share intent when one is given. Then, playing JavaScript, it calls one
 * native method and prints how its promise settled and every event the modules emitted; with no
 * method named, it prints the registered modules and their constants.
 *
 *   -Dcall=Module.method   -Dargs='[JSON values]'   -Dshare=text:... or -Dshare=file:/path
 */
package com.evmetra.host

import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BaseJavaModule
import com.evmetra.MainActivity
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, shareIntent(System.getProperty("share")))
            .setup().get()
        val js = JsSide(activity)
        val call = System.getProperty("call")
        if (call.isNullOrBlank()) {
            js.modules.values.sortedBy { it.name }.forEach { println("${it.name} ${json((it as? BaseJavaModule)?.constants ?: emptyMap<String, Any>())}") }
            return
        }
        val args = JSONArray(System.getProperty("args") ?: "[]")
        val settled = js.call(call.substringBefore('.'), call.substringAfter('.'),
            *Array(args.length()) { args.get(it) })
        println(settled)
        // Events that follow the call (timers, background work) get two more seconds.
        js.await(2_000) { false }
        js.context.events.forEach { (name, data) -> println("event $name ${json(data)}") }
    }

    private fun shareIntent(share: String?): Intent? = when {
        share == null -> null
        share.startsWith("text:") -> Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, share.removePrefix("text:"))
        share.startsWith("file:") -> {
            // The file is shared the way another app would: as a content uri of a provider.
            val app = RuntimeEnvironment.getApplication()
            val source = File(share.removePrefix("file:"))
            val copy = File(app.cacheDir, source.name).also { source.copyTo(it, overwrite = true) }
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.diagfileprovider", copy)
            Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri)
        }
        else -> throw IllegalArgumentException("share is text:... or file:/path")
    }
}
