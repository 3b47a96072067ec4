/*
 * Stores, reads and deletes a per-user backup key in Google Block Store for JavaScript. Each user
 * gets one entry named ENTRY_PREFIX followed by the user id, and every call builds a client,
 * starts one Task and settles the promise from its success or failure listener. Keys cross the
 * bridge as Base64 strings but sit in Block Store as raw bytes, so write decodes and read encodes.
 */
package com.evmetra

import android.util.Base64

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

// Хранение ключа бэкапа через Google Block Store.
//
// Ключ адресуется на пользователя. Все операции — асинхронные Task-вызовы,
// каждая резолвит JS-промис.
class CloudKeyModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = NAME

    private fun client() = Blockstore.getClient(reactApplicationContext)

    // Блобы Block Store адресуются ключом; на аккаунт — наш.
    private fun entryKey(userId: String) = "$ENTRY_PREFIX$userId"

    // Доступны ли Google Play services.
    @ReactMethod
    fun isAvailable(promise: Promise) {
      val code = GoogleApiAvailability.getInstance()
          .isGooglePlayServicesAvailable(reactApplicationContext)
      // Any result other than SUCCESS, such as services missing or needing an update, gives false.
      promise.resolve(code == ConnectionResult.SUCCESS)
    }

    // Доступно ли end-to-end шифрование Block Store; при ошибке — false.
    @ReactMethod
    fun isEndToEndEncrypted(promise: Promise) {
      // A failure resolves false instead of rejecting, so callers only ever get a boolean.
      client().isEndToEndEncryptionAvailable()
          .addOnSuccessListener { promise.resolve(it) }
          .addOnFailureListener { promise.resolve(false) }
    }

    // -> base64-ключ, либо null если нет.
    @ReactMethod
    fun read(userId: String, promise: Promise) {
      // For user id "42" the entry name is "kimo.backup.ck.42"; the same name is requested and
      // then looked up in the response map.
      val key = entryKey(userId)
      val request = RetrieveBytesRequest.Builder().setKeys(listOf(key)).build()
      client().retrieveBytes(request)
          .addOnSuccessListener { response ->
            val data = response.blockstoreDataMap[key]?.bytes
            // A missing entry and an empty blob both resolve null; otherwise the bytes go back as
            // Base64 without line breaks.
            promise.resolve(
                if (data == null || data.isEmpty()) null
                else Base64.encodeToString(data, Base64.NO_WRAP))
          }
          .addOnFailureListener { promise.reject("CLOUD_KEY", it.message, it) }
    }

    // Пишет ключ (base64-строка из JS переводится в raw байты) с бэкапом в облако. -> true.
    @ReactMethod
    fun write(userId: String, keyB64: String, promise: Promise) {
      // NO_WRAP matches the encoding read uses, so a value written and read back comes out
      // unchanged.
      val bytes = Base64.decode(keyB64, Base64.NO_WRAP)
      // setShouldBackupToCloud(true) asks Block Store to include the entry in the cloud backup,
      // not only the device copy.
      val data = StoreBytesData.Builder()
          .setKey(entryKey(userId))
          .setBytes(bytes)
          .setShouldBackupToCloud(true)
          .build()
      client().storeBytes(data)
          .addOnSuccessListener { promise.resolve(true) }
          .addOnFailureListener { promise.reject("CLOUD_KEY", it.message, it) }
    }

    // -> true.
    @ReactMethod
    fun delete(userId: String, promise: Promise) {
      // Only this user's entry is named, so other users' keys stay.
      val request = DeleteBytesRequest.Builder().setKeys(listOf(entryKey(userId))).build()
      client().deleteBytes(request)
          .addOnSuccessListener { promise.resolve(true) }
          .addOnFailureListener { promise.reject("CLOUD_KEY", it.message, it) }
    }

    companion object {
      // Имя нативного модуля, видимое из JS (NativeModules.CloudKey).
      const val NAME = "CloudKey"
      // Префикс ключа в Block Store; на пользователя.
      private const val ENTRY_PREFIX = "kimo.backup.ck."
    }
}
