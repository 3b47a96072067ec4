/*
 * Encrypts and decrypts files for the JavaScript side on one background thread, sealing each 1 MB
 * plaintext piece as its own AES-GCM message, so the ciphertext is a run of 1 MB + 16 byte blocks
 * followed by one shorter block. Both encrypt entry points share encryptChunked, which feeds every
 * block it writes into a SHA-256 digest; that digest and the base IV go back to the caller.
 * decryptFile checks the digest over the whole source before decryptChunked runs. Both directions
 * number chunks from zero through chunkIv, so the numbering must stay in step. The small-data
 * seal, open and HMAC calls work on base64 in memory on the calling thread.
 */
package com.evmetra

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Нативный медиа-крипто-модуль: потоковое шифрование файлов AES-256-GCM.
 *
 * Файл читается и шифруется чанками по 1 МБ, каждый чанк — отдельное
 * GCM-сообщение со своим тегом. Хэш шифртекста считается через MessageDigest.
 *
 * IV чанка = базовый IV, в последние 4 байта которого XOR'ится 32-битный номер
 * чанка. Поэтому nonce не повторяется на разных чанках одного файла.
 */
class MediaCryptoModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "MediaCrypto"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * 32 bytes selects AES-256 for generated keys.
     */
    private const val KEY_LENGTH = 32
    private const val IV_LENGTH = 12
    private const val TAG_LENGTH_BITS = 128
    /**
     * Must equal TAG_LENGTH_BITS / 8, because decryptChunked sizes its blocks with it.
     */
    private const val TAG_LENGTH = 16
    /**
     * Both directions depend on this size: decryptChunked reads CHUNK_SIZE + TAG_LENGTH bytes per
     * block.
     */
    private const val CHUNK_SIZE = 1024 * 1024 // 1 MB
    private const val HASH_BUFFER_SIZE = 64 * 1024
    private val secureRandom = SecureRandom()
    /**
     * With a single thread, file jobs run one at a time in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun encryptFile(srcPath: String, dstPath: String, promise: Promise) {
    // The work runs off the bridge thread, and the promise is settled from the executor thread.
    io.execute {
      try {
        // A fresh key and base IV are made on every call. The caller must keep key, iv and sha256
        // to decrypt later.
        val key = randomBytesNoNul(KEY_LENGTH)
        val baseIv = randomBytesNoNul(IV_LENGTH)
        val md = MessageDigest.getInstance("SHA-256")
        val size = encryptChunked(srcPath, dstPath, key, baseIv, md)
        val result = Arguments.createMap()
        result.putString("key", b64(key))
        result.putString("iv", b64(baseIv))
        // This is taken only after encryptChunked returns, so it covers every ciphertext byte
        // written.
        result.putString("sha256", b64(md.digest()))
        // Size is the ciphertext length on disk. For example, 2,621,440 plaintext bytes form 3
        // chunks and give 2,621,440 + 3 × 16 = 2,621,488.
        result.putDouble("size", size.toDouble())
        promise.resolve(result)
      } catch (e: Exception) {
        // Removes a partly written destination so no truncated ciphertext is left behind.
        File(dstPath).delete()
        promise.reject("MEDIA_CRYPTO", e.message, e)
      }
    }
  }

  @ReactMethod
  fun encryptFileWithKey(
    srcPath: String,
    dstPath: String,
    keyB64: String,
    promise: Promise
  ) {
    io.execute {
      try {
        // The caller supplies the key, so the result omits it. A decoded length that AES does not
        // accept makes Cipher.init throw, and the call rejects with MEDIA_CRYPTO.
        val key = Base64.decode(keyB64, Base64.NO_WRAP)
        val baseIv = randomBytesNoNul(IV_LENGTH)
        val md = MessageDigest.getInstance("SHA-256")
        val size = encryptChunked(srcPath, dstPath, key, baseIv, md)
        val result = Arguments.createMap()
        result.putString("iv", b64(baseIv))
        result.putString("sha256", b64(md.digest()))
        result.putDouble("size", size.toDouble())
        promise.resolve(result)
      } catch (e: Exception) {
        File(dstPath).delete()
        promise.reject("MEDIA_CRYPTO", e.message, e)
      }
    }
  }

  /**
   * AEAD для малых данных.
   * Выход: sealed = base64(nonce(12) || ciphertext || tag(16)).
   */
  @ReactMethod
  fun sealSmall(keyB64: String, plainB64: String, promise: Promise) {
    try {
      // This nonce comes straight from secureRandom, so it can contain zero bytes.
      val nonce = ByteArray(IV_LENGTH)
      secureRandom.nextBytes(nonce)
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(
        Cipher.ENCRYPT_MODE,
        SecretKeySpec(Base64.decode(keyB64, Base64.NO_WRAP), "AES"),
        GCMParameterSpec(TAG_LENGTH_BITS, nonce)
      )
      // doFinal appends the 16-byte tag. A 5-byte input gives 21 bytes here, and 33 bytes with the
      // nonce.
      val ctAndTag = cipher.doFinal(Base64.decode(plainB64, Base64.NO_WRAP))
      // The nonce goes first because openSmall reads the first IV_LENGTH bytes as the nonce.
      promise.resolve(b64(nonce + ctAndTag))
    } catch (e: Exception) {
      promise.reject("MEDIA_CRYPTO", e.message, e)
    }
  }

  @ReactMethod
  fun openSmall(keyB64: String, sealedB64: String, promise: Promise) {
    try {
      val combined = Base64.decode(sealedB64, Base64.NO_WRAP)
      // 28 bytes is the floor: sealing an empty plaintext yields exactly 12 + 16.
      if (combined.size < IV_LENGTH + TAG_LENGTH) {
        promise.reject("GCM_TAG_INVALID", "sealed слишком короткий")
        return
      }
      val cipher = Cipher.getInstance(TRANSFORMATION)
      // Uses the first 12 bytes of combined as the nonce, without copying them out.
      cipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(Base64.decode(keyB64, Base64.NO_WRAP), "AES"),
        GCMParameterSpec(TAG_LENGTH_BITS, combined, 0, IV_LENGTH)
      )
      // The remainder is ciphertext plus tag. A tag mismatch throws AEADBadTagException, which
      // gets its own error code below.
      val plain = cipher.doFinal(combined, IV_LENGTH, combined.size - IV_LENGTH)
      promise.resolve(b64(plain))
    } catch (e: AEADBadTagException) {
      promise.reject("GCM_TAG_INVALID", e.message, e)
    } catch (e: Exception) {
      promise.reject("MEDIA_CRYPTO", e.message, e)
    }
  }

  /** HMAC-SHA256 от данных в base64, результат тоже в base64. */
  @ReactMethod
  fun hmacSha256(keyB64: String, dataB64: String, promise: Promise) {
    try {
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(SecretKeySpec(Base64.decode(keyB64, Base64.NO_WRAP), "HmacSHA256"))
      // A SHA-256 MAC is always 32 bytes, which is 44 base64 characters.
      val digest = mac.doFinal(Base64.decode(dataB64, Base64.NO_WRAP))
      promise.resolve(b64(digest))
    } catch (e: Exception) {
      promise.reject("MEDIA_CRYPTO", e.message, e)
    }
  }

  @ReactMethod
  fun decryptFile(
    srcPath: String,
    keyB64: String,
    ivB64: String,
    sha256B64: String,
    dstPath: String,
    promise: Promise
  ) {
    io.execute {
      try {
        // SHA256 шифртекста сверяем с ожидаемым ДО расшифровки.
        val md = MessageDigest.getInstance("SHA-256")
        // The whole source file is hashed in 64 KB reads before anything is decrypted or written
        // to dstPath.
        FileInputStream(srcPath).use { input ->
          val buffer = ByteArray(HASH_BUFFER_SIZE)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            md.update(buffer, 0, read)
          }
        }
        // The check compares base64 strings, so the expected value must use standard NO_WRAP
        // encoding, as encryptFile produces.
        if (b64(md.digest()) != sha256B64) {
          promise.reject("SHA256_MISMATCH", "sha256 шифртекста не совпал")
          // Leaves only the executor lambda. dstPath has not been opened at this point, so nothing
          // is deleted.
          return@execute
        }

        val key = Base64.decode(keyB64, Base64.NO_WRAP)
        val baseIv = Base64.decode(ivB64, Base64.NO_WRAP)
        // A bad chunk throws only after earlier chunks have been written, which is why both
        // catches delete dstPath.
        decryptChunked(srcPath, dstPath, key, baseIv)
        promise.resolve(null)
      } catch (e: AEADBadTagException) {
        File(dstPath).delete()
        promise.reject("GCM_TAG_INVALID", e.message, e)
      } catch (e: Exception) {
        File(dstPath).delete()
        promise.reject("MEDIA_CRYPTO", e.message, e)
      }
    }
  }

  private fun encryptChunked(
    srcPath: String,
    dstPath: String,
    key: ByteArray,
    baseIv: ByteArray,
    cipherHash: MessageDigest
  ): Long {
    // One key spec is reused, but each chunk gets a new Cipher because each chunk is a separate
    // GCM message with its own IV.
    val keySpec = SecretKeySpec(key, "AES")
    FileInputStream(srcPath).use { input ->
      FileOutputStream(dstPath).use { out ->
        val plainBuf = ByteArray(CHUNK_SIZE)
        // previousRead only separates the first pass from later ones.
        var previousRead = 0
        var chunk = 0
        while (true) {
          // readFully blocks until the buffer is full or input ends, so only the last chunk is
          // short. At end of input after a chunk, the loop stops. A 2 MiB file therefore gives
          // exactly two full chunks and no tag-only third.
          val read = readFully(input, plainBuf)
          // Пустой файл всё равно даёт один чанк (только тег).
          if (read <= 0 && previousRead > 0) break

          val cipher = Cipher.getInstance(TRANSFORMATION)
          cipher.init(
            Cipher.ENCRYPT_MODE,
            keySpec,
            GCMParameterSpec(TAG_LENGTH_BITS, chunkIv(baseIv, chunk))
          )
          // maxOf turns an empty file's -1 into a zero-length encryption, which writes a lone
          // 16-byte tag.
          val sealedChunk = cipher.doFinal(plainBuf, 0, maxOf(read, 0))

          out.write(sealedChunk)
          // The hash receives exactly the bytes written, in the same order.
          cipherHash.update(sealedChunk)

          // chunk feeds chunkIv for the next block. After an empty file, previousRead becomes -1,
          // but the check below ends the loop first.
          chunk++
          previousRead = read

          // A short read means input is exhausted, so no further read is made. For 1.5 MB, the
          // first read is 1,048,576 and the second is 524,288, which stops the loop.
          if (read < CHUNK_SIZE) break
        }
      }
    }
    // Measured after the streams are closed by use, so it reflects every byte written.
    return File(dstPath).length()
  }

  private fun decryptChunked(
    srcPath: String,
    dstPath: String,
    key: ByteArray,
    baseIv: ByteArray
  ) {
    val keySpec = SecretKeySpec(key, "AES")
    FileInputStream(srcPath).use { input ->
      FileOutputStream(dstPath).use { out ->
        val cipherBuf = ByteArray(CHUNK_SIZE + TAG_LENGTH)
        var chunk = 0
        while (true) {
          val read = readFully(input, cipherBuf)
          // Encryption always writes at least one 16-byte chunk, so an empty source cannot be
          // valid ciphertext.
          if (read <= 0) {
            if (chunk == 0) throw IOException("пустой шифртекст — нет ни одного чанка")
            break
          }
          // A block shorter than 16 bytes cannot even hold its tag.
          if (read < TAG_LENGTH) {
            throw IOException(
              "обрезанный чанк шифртекста ($read байт)"
            )
          }
          val cipher = Cipher.getInstance(TRANSFORMATION)
          cipher.init(
            Cipher.DECRYPT_MODE,
            keySpec,
            GCMParameterSpec(TAG_LENGTH_BITS, chunkIv(baseIv, chunk))
          )
          // Расшифрованный чанк (с тегом в конце — cipher отрежет его сам).
          val plain = cipher.doFinal(cipherBuf, 0, read)
          // Java's GCM decryption returns plaintext only after the tag verifies, so only checked
          // chunks reach out.
          out.write(plain)
          // A block shorter than cipherBuf is the last one written by encryptChunked, so the loop
          // ends there.
          chunk++
          if (read < cipherBuf.size) break
        }
      }
    }
  }

  /** Считает IV чанка: базовый IV, в последние 4 байта которого XOR'нут номер. */
  private fun chunkIv(baseIv: ByteArray, chunk: Int): ByteArray {
    // Copying leaves baseIv unchanged for the next chunk. The last four bytes are counted from the
    // IV's own length, so a 12-byte IV changes bytes 8 to 11.
    val chunkIv = baseIv.copyOf()
    // Номер чанка кладём big-endian в последние 4 байта.
    val n = chunkIv.size
    // For chunk 258 (0x00000102), 0x01 is XORed into byte n-2 and 0x02 into byte n-1. The other
    // two bytes are unchanged.
    chunkIv[n - 4] = (chunkIv[n - 4].toInt() xor (chunk ushr 24)).toByte()
    chunkIv[n - 3] = (chunkIv[n - 3].toInt() xor ((chunk ushr 16) and 0xFF)).toByte()
    chunkIv[n - 2] = (chunkIv[n - 2].toInt() xor ((chunk ushr 8) and 0xFF)).toByte()
    chunkIv[n - 1] = (chunkIv[n - 1].toInt() xor (chunk and 0xFF)).toByte()
    return chunkIv
  }

  /**
   * Читает, пока не заполнит `dst` целиком либо пока вход не закончится:
   * одиночный read() может вернуть меньше, чем просили.
   * Возвращает общее число прочитанных байт (-1, если не прочитано ничего).
   */
  private fun readFully(input: InputStream, dst: ByteArray): Int {
    var filled = 0
    while (filled < dst.size) {
      val r = input.read(dst, filled, dst.size - filled)
      if (r < 0) break
      filled += r
    }
    // -1 appears only when nothing was read. Callers treat any value ≤ 0 as end of input.
    return if (filled == 0) -1 else filled
  }

  /**
   * NO_WRAP keeps the output on one line, which the digest string comparison in decryptFile relies
   * on.
   */
  private fun b64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)

  /**
   * Draws again until no byte is zero. For 32 bytes a draw passes with probability (255/256)^32 ≈
   * 0.88, so one or two passes are usual.
   */
  private fun randomBytesNoNul(length: Int): ByteArray {
    while (true) {
      val bytes = ByteArray(length)
      secureRandom.nextBytes(bytes)
      if (bytes.all { it != 0.toByte() }) return bytes
    }
  }
}
