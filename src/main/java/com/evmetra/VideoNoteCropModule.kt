/*
 * Turns a source video into a square H.264/AAC clip through Media3 Transformer, optionally masking
 * everything outside a centered circle. crop and cropSquare only fix the options for export.
 * export checks the paths and builds the effect chain and media item inside a block posted to the
 * main looper, then starts the export there. CropExportListener then settles the same promise and
 * calls durationOf to measure the output.
 */
package com.evmetra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.common.collect.ImmutableList
import java.io.File

// Трим 0s..endMs + центр-кроп до квадрата + перекод через Media3 Transformer.

class VideoNoteCropModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  /** source → кружок: квадрат side×side с круглой маской, со звуком. */
  @ReactMethod
  fun crop(srcPath: String, dstPath: String, side: Int, bitrate: Int, promise: Promise) {
    // endMs = 0 means no clipping, and the audio track is kept.
    export(srcPath, dstPath, side, bitrate, circle = true, removeAudio = false, endMs = 0, promise)
  }

  /** source → квадрат без звука, обрезанный до endMs (если endMs > 0). */
  @ReactMethod
  fun cropSquare(srcPath: String, dstPath: String, side: Int, bitrate: Int, endMs: Int, promise: Promise) {
    export(srcPath, dstPath, side, bitrate, circle = false, removeAudio = true, endMs = endMs, promise)
  }

  private fun export(srcPath: String, dstPath: String, side: Int, bitrate: Int, circle: Boolean, removeAudio: Boolean, endMs: Int, promise: Promise) {
    val src = File(srcPath.removePrefix("file://"))
    if (!src.exists()) { promise.reject("no_file", "Нет исходного файла"); return }
    val dst = File(dstPath.removePrefix("file://"))
    // Missing parent folders are created, and any old file at dstPath is removed before the export
    // starts.
    dst.parentFile?.mkdirs(); dst.delete()

    // Transformer собираем и запускаем на главном потоке.
    Handler(Looper.getMainLooper()).post {
      try {
        val effects = mutableListOf<Effect>(
          // Центр-кроп до квадрата side×side.
          Presentation.createForWidthAndHeight(side, side, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP)
        )
        // The overlay is added after Presentation, so the side×side mask is drawn over the
        // already-squared frame.
        if (circle) effects += OverlayEffect(ImmutableList.of<TextureOverlay>(BitmapOverlay.createStaticBitmapOverlay(circleMask(side))))

        val mediaItem = MediaItem.Builder().setUri(Uri.fromFile(src)).let {
          // endMs ≤ 0 leaves the item unclipped. For example, endMs = 15000 ends the clip at 15 s,
          // while the start stays at 0.
          if (endMs <= 0) it else it.setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setEndPositionMs(endMs.toLong()).build())
        }.build()
        val editedMediaItem = EditedMediaItem.Builder(mediaItem)
          .setEffects(Effects(ImmutableList.of(), ImmutableList.copyOf(effects)))
          .setRemoveAudio(removeAudio)
          .build()

        // Битрейт видео задаёт JS.
        val encoderFactory = DefaultEncoderFactory.Builder(reactContext)
          .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(bitrate).build())
          .build()

        // Taken just before start(), so elapsedMs in the result covers the export run itself.
        val startedAt = System.currentTimeMillis()
        Transformer.Builder(reactContext)
          .setVideoMimeType(MimeTypes.VIDEO_H264)
          .setAudioMimeType(MimeTypes.AUDIO_AAC)
          .setEncoderFactory(encoderFactory)
          .addListener(CropExportListener(dst, this, side, startedAt, promise))
          .build()
          .start(editedMediaItem, dst.absolutePath)
      } catch (e: Exception) {
        // Failures while building or starting land here, while errors during the export reach
        // CropExportListener.onError. Both paths delete the partial output and reject with
        // crop_failed.
        dst.delete()
        promise.reject("crop_failed", e)
      }
    }
  }

  /** Чёрная маска с прозрачным кругом, радиус чуть больше половины кадра. */
  private fun circleMask(side: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.BLACK)
    // CLEAR punches a transparent disc into the black fill. For side = 400 the centre is (200,
    // 200) and the radius is 202, so the circle runs 2 px past each edge and only the corners stay
    // black.
    canvas.drawCircle(side / 2f, side / 2f, side / 2f + MASK_OVERSHOOT_PX, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    })
    return bitmap
  }

  /**
   * Not private because CropExportListener calls it. It returns 0 when the file can't be read or
   * has no duration metadata, and it always releases the retriever.
   */
  fun durationOf(file: File): Long {
    val mmr = MediaMetadataRetriever()
    return try {
      mmr.setDataSource(file.absolutePath)
      mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) { 0L } finally { mmr.release() }
  }

  companion object {
    const val NAME = "VideoNoteCrop"
    private const val MASK_OVERSHOOT_PX = 2f
  }
}
