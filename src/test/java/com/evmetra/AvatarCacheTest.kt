/*
 * Runs a local HTTP server that counts its requests and drives the AvatarCache module through
 * JsSide. It expects each key to be downloaded once under a sanitized name, a broken download to
 * leave no file, and clear to remove the folder.
 */
package com.evmetra

import com.evmetra.host.JsSide
import com.facebook.react.bridge.BaseJavaModule
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvatarCacheTest {
    private val js = JsSide(null)
    private val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.incrementAndGet()
            val cut = ex.requestURI.path == "/cut"
            // A length of 0 makes the server send chunked data, so the three bytes go out with no
            // declared end.
            ex.sendResponseHeaders(200, if (cut) 0 else 100)
            ex.responseBody.write(ByteArray(if (cut) 3 else 100) { 7 })
            // /cut sends one chunk, then the connection drops: the download breaks midway
            if (cut) ex.responseBody.flush().also { throw IllegalStateException() }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun ensureFileDownloadsOnceUnderASafeName() {
        val dir = File(js.app.cacheDir, "avatars")
        assertEquals(dir.absolutePath, (js.module("AvatarCache") as BaseJavaModule).constants!!["avatarsDir"])
        // The key "u/42:x" is stored as u_42_x.jpg, with slash and colon replaced by underscores.
        val file = File(dir, "u_42_x.jpg")
        assertEquals("file://$file", js.call("AvatarCache", "ensureFile", "$base/a", "u/42:x").value)
        assertEquals(100, file.readBytes().count { it == 7.toByte() })
        assertEquals("file://$file", js.call("AvatarCache", "ensureFile", "$base/b", "u/42:x").value)
        // The second call uses another URL but the same key, so it is answered from disk and the
        // server counts one request.
        assertEquals(1, requests.get())

        assertEquals("AVATAR_CACHE", js.call("AvatarCache", "ensureFile", "$base/cut", "k").code)
        // Only the first avatar is left, so the failed /cut download kept no partial file for key
        // k.
        assertEquals(listOf(file.name), dir.list()!!.toList())
        js.call("AvatarCache", "clear")
        assertFalse(dir.exists())
    }
}
