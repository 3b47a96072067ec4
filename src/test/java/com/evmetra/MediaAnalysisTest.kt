/*
 * Drives the AudioAnalyzer, EmojiSupport and VideoNoteCrop modules through JsSide on Robolectric,
 * checking the values they resolve and the codes they reject with. Audio input is supplied by
 * registering raw PCM and a format with ShadowMediaExtractor under a source name, and that name is
 * then passed to the module.
 */
package com.evmetra

import android.media.MediaFormat
import com.evmetra.host.JsSide
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaAnalysisTest {
    private val js = JsSide(null)

    /**
     * Reads a bridge array whose entries must all be doubles; the cast throws on any other
     * element.
     */
    private fun list(a: ReadableArray) = a.toArrayList().map { it as Double }

    @Test
    fun audioAnalyzerGivesWaveformAndSpectrum() {
        // 1 s of 8 kHz mono 16-bit PCM: half a second of silence, then a 1 kHz tone
        val pcm = ByteBuffer.allocate(16000).order(ByteOrder.nativeOrder())
        // Samples 0..3999 are zero and 4000..7999 follow a 1 kHz sine at amplitude 16000, which at
        // 8 kHz is eight samples per cycle.
        for (i in 0 until 8000) pcm.putShort(if (i < 4000) 0 else (16000 * sin(2 * PI * 1000 * i / 8000)).toInt().toShort())
        // KEY_DURATION is in microseconds, so 1,000,000 becomes the 1000.0 durationMs checked
        // below.
        val format = MediaFormat.createAudioFormat("audio/raw", 8000, 1).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("tone"), format, pcm.array())
        // As the sizes asserted below show, 20 sets the waveform length, and 8 and 10 set the
        // spectrogram's bands and frames.
        val r = js.call("AudioAnalyzer", "analyze", "tone", 20, 8, 10).value as ReadableMap

        val wave = list(r.getArray("waveform")!!)
        // The waveform is scaled to its peak: the ten points over the silent half read 0, and the
        // ten over the tone read 1.
        assertEquals(List(10) { 0.0 } + List(10) { 1.0 }, wave)
        val spectro = list(r.getArray("spectro")!!)
        assertEquals(10 * 8, spectro.size)
        // Cells are normalised to 0..1, and the loudest cell is exactly 1.
        assertTrue(spectro.all { it in 0.0..1.0 } && spectro.max() == 1.0)
        // the 1 kHz band (the sixth of eight between 100 Hz and 3.8 kHz) is the loudest in the last frame
        val last = spectro.takeLast(8)
        assertEquals(5, last.indexOf(last.max()))
        assertEquals(1000.0, r.getDouble("durationMs"), 0.0)

        ShadowMediaExtractor.addTrack(DataSource.toDataSource("video"), MediaFormat.createVideoFormat("video/avc", 8, 8), ByteArray(8))
        // A source with only a video track rejects with EAUDIO_ANALYZE instead of being analysed.
        assertEquals("EAUDIO_ANALYZE", js.call("AudioAnalyzer", "analyze", "video", 20, 8, 10).code)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun emojiFilterKeepsDrawableOnesInOrder() {
        // The input mixes a string the filter drops, a repeated emoji, a null and a plain letter;
        // the result keeps duplicates and the original order.
        val r = js.call("EmojiSupport", "filterRenderable", JSONArray(listOf("\uDB80\uDC01", "😀", null, "a", "😀")))
        assertEquals(listOf("😀", "a", "😀"), (r.value as ReadableArray).toArrayList())
    }

    @Test
    fun videoNoteCropSettlesAndLeavesNoPartialOutput() {
        val src = File(js.app.cacheDir, "in.mp4").apply { writeBytes(ByteArray(64)) }
        val dst = File(js.app.cacheDir, "out/note.mp4")
        // A missing source path rejects with no_file.
        assertEquals("no_file", js.call("VideoNoteCrop", "crop", File(js.app.cacheDir, "none").path, dst.path, 400, 1_000_000).code)
        // The export starts and Transformer rejects the source, which isn't a video (no encoder or GL here anyway)
        val r = js.call("VideoNoteCrop", "crop", "file://" + src.path, dst.path, 400, 1_000_000)
        assertEquals("crop_failed Asset loader error", "${r.code} ${r.message}")
        // The output folder is created, but the failed export leaves no file at dst.
        assertTrue(dst.parentFile!!.isDirectory && !dst.exists())
        dst.writeText("old")
        // When cropSquare fails, it also removes a file that was already at dst.
        val s = js.call("VideoNoteCrop", "cropSquare", src.path, dst.path, 400, 1_000_000, 1000)
        assertEquals("crop_failed Asset loader error", "${s.code} ${s.message}")
        assertFalse(dst.exists())
    }
}
