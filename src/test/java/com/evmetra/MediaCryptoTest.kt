/*
 * Checks MediaCrypto's chunked AES-GCM file encryption by decrypting its output both through the
 * module and directly with javax.crypto, then checks its small sealed blobs and HMAC. Files live
 * in the cache folder: p holds plaintext, c ciphertext and d decrypted output, and each helper
 * overwrites them.
 */
package com.evmetra

import com.evmetra.host.JsSide
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaCryptoTest {
    private val js = JsSide(null)
    private fun f(name: String) = File(js.app.cacheDir, name)
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun un64(s: Any?) = Base64.getDecoder().decode(s as String)
    private fun call(method: String, vararg args: Any?) = js.call("MediaCrypto", method, *args)
    /**
     * Writes plain to p, encrypts it into c and returns the result map with key, iv, sha256 and
     * size.
     */
    private fun encrypt(plain: ByteArray) = f("p").run { writeBytes(plain); call("encryptFile", path, f("c").path).value as ReadableMap }
    /**
     * The expected hash defaults to the one encryptFile reported, so a test can pass another value
     * to force a mismatch.
     */
    private fun decrypt(r: ReadableMap, sha: String = r.getString("sha256")!!) =
        call("decryptFile", f("c").path, r.getString("key"), r.getString("iv"), sha, f("d").path)

    @Test
    fun filesRoundTripInOneMegabyteChunks() {
        val plain = Random.nextBytes(2 * 1048576 + 1000)
        val r = encrypt(plain)
        val cipherText = f("c").readBytes()
        // 2 MiB plus 1000 bytes makes three chunks of at most 1 MiB, each with a 16-byte tag, so
        // size is the plain length plus 48.
        assertEquals(plain.size + 3 * 16.0, r.getDouble("size"), 0.0)
        // sha256 is the Base64 SHA-256 of the whole ciphertext file.
        assertEquals(r.getString("sha256"), b64(MessageDigest.getInstance("SHA-256").digest(cipherText)))
        // For chunk 1, the IV is the base IV with byte 11 XORed with 1.
        val iv = un64(r.getString("iv")).also { it[11] = (it[11].toInt() xor 1).toByte() }
        val second = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(un64(r.getString("key")), "AES"), GCMParameterSpec(128, iv))
            // Chunk 1 starts after chunk 0's 1 MiB of ciphertext plus its 16-byte tag, and it has
            // the same length.
            doFinal(cipherText, 1048576 + 16, 1048576 + 16)
        }
        assertArrayEquals(plain.copyOfRange(1048576, 2 * 1048576), second)
        assertEquals(null, decrypt(r).code)
        assertArrayEquals(plain, f("d").readBytes())

        val empty = encrypt(ByteArray(0))
        // Empty input still yields one tag-only chunk of 16 bytes, which decrypts to an empty
        // file.
        assertEquals(16.0, empty.getDouble("size"), 0.0)
        assertEquals(null, decrypt(empty).code)
        assertEquals(0L, f("d").length())

        val key = b64(Random.nextBytes(32))
        val k = call("encryptFileWithKey", f("p").apply { writeBytes(plain) }.path, f("c").path, key).value as ReadableMap
        // With a caller-supplied key, the result leaves out key, so decrypting uses the caller's
        // key.
        assertFalse(k.hasKey("key"))
        assertEquals(null, call("decryptFile", f("c").path, key, k.getString("iv"), k.getString("sha256"), f("d").path).code)
        assertArrayEquals(plain, f("d").readBytes())
    }

    @Test
    fun damagedCiphertextLeavesNoOutput() {
        val r = encrypt(Random.nextBytes(1048576 + 10))
        // A hash that doesn't match rejects before any output file is written.
        assertEquals("SHA256_MISMATCH", decrypt(r, b64(ByteArray(32))).code)
        assertFalse(f("d").exists())

        // Offset 1048576 + 20 lies four bytes into chunk 1, so chunk 0 still authenticates; the
        // hash is recomputed over the damaged file, so the failing check is the GCM tag.
        val c = f("c").readBytes().also { it[1048576 + 20] = (it[1048576 + 20].toInt() xor 1).toByte() }
        f("c").writeBytes(c)
        assertEquals("GCM_TAG_INVALID", decrypt(r, b64(MessageDigest.getInstance("SHA-256").digest(c))).code)
        // Although chunk 0 was valid, no partial output remains.
        assertFalse(f("d").exists())
    }

    @Test
    fun smallSealsAndHmac() {
        val key = b64(Random.nextBytes(32))
        val sealed = call("sealSmall", key, b64("hello".toByteArray())).value as String
        // A sealed blob is 12 bytes of IV, then the 5-byte ciphertext, then a 16-byte tag.
        assertEquals(12 + 5 + 16, un64(sealed).size)
        assertEquals("hello", String(un64(call("openSmall", key, sealed).value)))
        // A 27-byte blob, one byte shorter than IV plus tag, rejects as GCM_TAG_INVALID, and so
        // does a wrong key on a valid blob.
        assertEquals("GCM_TAG_INVALID", call("openSmall", key, b64(ByteArray(27))).code)
        assertEquals("GCM_TAG_INVALID", call("openSmall", b64(Random.nextBytes(32)), sealed).code)

        // HMAC-SHA256 of a fixed key and message, compared against a known hex digest.
        val mac = call("hmacSha256", b64("Jefe".toByteArray()), b64("what do ya want for nothing?".toByteArray())).value
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", un64(mac).joinToString("") { "%02x".format(it) })
    }
}
