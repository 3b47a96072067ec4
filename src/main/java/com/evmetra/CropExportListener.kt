/*
 * Receives the Transformer outcome for one export. On success it resolves with path, durationMs,
 * side, size in bytes and elapsedMs; on error it deletes the partial output and rejects with
 * crop_failed.
 */
package com.evmetra

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File

class CropExportListener(
  private val dst: File,
  private val owner: VideoNoteCropModule,
  private val side: Int,
  private val startedAt: Long,
  private val promise: Promise,
) : Transformer.Listener {
  override fun onCompleted(composition: Composition, result: ExportResult) {
    val map = Arguments.createMap()
    map.putString("path", dst.absolutePath)
    // Read back from the written file, so this is 0 if that read fails.
    map.putDouble("durationMs", owner.durationOf(dst).toDouble())
    map.putInt("side", side)
    map.putDouble("size", dst.length().toDouble())
    map.putDouble("elapsedMs", (System.currentTimeMillis() - startedAt).toDouble())
    promise.resolve(map)
  }

  override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
    dst.delete()
    promise.reject("crop_failed", exception)
  }
}
