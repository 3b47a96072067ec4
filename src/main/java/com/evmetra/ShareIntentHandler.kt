/*
 * Keeps what another app shared into this one until JavaScript takes it. handleShareIntent reads
 * ACTION_SEND and ACTION_SEND_MULTIPLE intents: the text and every stream uri, with the uri's MIME
 * type, display name and size where the content resolver knows them. takePayload hands the
 * pending share over once.
 */
package com.evmetra

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.IntentCompat

object ShareIntentHandler {

  class Item(val uri: String, val mimeType: String?, val fileName: String?, val size: Long?)

  class Payload(val text: String?, val items: List<Item>)

  private var pending: Payload? = null

  /** Keeps the share an intent carries and answers true; any other intent answers false. */
  @Synchronized
  fun handleShareIntent(intent: Intent?, activity: Activity): Boolean {
    val uris = when (intent?.action) {
      Intent.ACTION_SEND ->
        listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
      Intent.ACTION_SEND_MULTIPLE ->
        IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
      else -> return false
    }
    val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
    pending = Payload(text, uris.map { describe(activity.contentResolver, it, intent.type) })
    return true
  }

  @Synchronized
  fun takePayload(): Payload? = pending.also { pending = null }

  private fun describe(resolver: ContentResolver, uri: Uri, intentType: String?): Item {
    var fileName: String? = null
    var size: Long? = null
    // A provider that refuses the query leaves the name and size unknown.
    runCatching {
      resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
          val name = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          if (name >= 0 && !c.isNull(name)) fileName = c.getString(name)
          val bytes = c.getColumnIndex(OpenableColumns.SIZE)
          if (bytes >= 0 && !c.isNull(bytes)) size = c.getLong(bytes)
        }
      }
    }
    val mimeType = runCatching { resolver.getType(uri) }.getOrNull() ?: intentType
    return Item(uri.toString(), mimeType, fileName, size)
  }
}
