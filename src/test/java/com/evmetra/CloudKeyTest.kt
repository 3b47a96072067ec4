/*
 * Writes keys for two users through CloudKey and deletes one. It then checks that the other still
 * reads back unchanged, and that both availability flags report false here.
 */
package com.evmetra

import com.evmetra.host.JsSide
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudKeyTest {
    @Test
    fun writeReadDeleteKeepsOtherUsersKeys() {
        val js = JsSide(null)
        fun v(method: String, vararg args: Any) = js.call("CloudKey", method, *args).value
        // A 64-byte key and a 3-byte key, each passed as Base64 text, which read must return
        // unchanged.
        val a = Base64.getEncoder().encodeToString(ByteArray(64) { it.toByte() })
        val b = Base64.getEncoder().encodeToString(byteArrayOf(7, 8, 9))
        assertEquals(true, v("write", "1", a))
        assertEquals(true, v("write", "2", b))
        assertEquals(a, v("read", "1"))
        assertEquals(true, v("delete", "1"))
        assertEquals(null, v("read", "1"))
        assertEquals(b, v("read", "2"))
        assertEquals(false, v("isAvailable"))
        assertEquals(false, v("isEndToEndEncrypted"))
    }
}
