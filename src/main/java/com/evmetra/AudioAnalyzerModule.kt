/*
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec on a background
 * thread and averages each decoded frame into one mono sample. Each mono sample feeds two
 * analyses. One is an RMS level per 50 ms chunk, used for the waveform. The other is a log-banded
 * spectrum of the last 1024 samples, taken every hop samples. After decoding ends, the waveform is
 * resampled, spectrum frames are thinned, and both are scaled to 0..1 with two decimals. The
 * result is resolved to JavaScript as a map through a Promise.
 */
package com.evmetra

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class AudioAnalyzerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "AudioAnalyzer"
    private const val CHUNK_MS = 50
    private const val DEFAULT_FRAME_MS = 100
    private const val MIN_FRAME_MS = 50
    private const val TIMEOUT_US = 10_000L
    private const val FFT_SIZE = 1024
    /**
     * One shared single-thread executor for all module instances, so analyses run one at a time
     * and off the calling thread.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
  }

  override fun getName() = NAME

  @ReactMethod
  fun analyze(
    path: String,
    outputLength: Int,
    bands: Int,
    targetFrames: Int,
    promise: Promise
  ) {
    // Any exception in decoding or analysis becomes a promise rejection with code EAUDIO_ANALYZE.
    io.execute {
      try {
        val result = doAnalyze(path, outputLength, bands, targetFrames)
        promise.resolve(result)
      } catch (e: Exception) {
        promise.reject("EAUDIO_ANALYZE", e.message ?: "analyze failed", e)
      }
    }
  }

  private fun doAnalyze(
    path: String,
    outputLength: Int,
    bands: Int,
    targetFrames: Int,
  ): WritableMap {
    val extractor = MediaExtractor()
    extractor.setDataSource(path)
    var trackIndex = -1
    var format: MediaFormat? = null
    for (i in 0 until extractor.trackCount) {
      val f = extractor.getTrackFormat(i)
      if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
        trackIndex = i; format = f; break
      }
    }
    if (trackIndex < 0 || format == null) {
      extractor.release()
      throw IllegalArgumentException("нет аудио-дорожки: $path")
    }
    extractor.selectTrack(trackIndex)

    // Holds -1 when the container gives no duration; step then falls back to DEFAULT_FRAME_MS and
    // durationMs is estimated from the chunk count.
    val durationUs =
      if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION)
      else -1L

    // A failure before or during decoding releases the codec and the extractor before the
    // exception reaches the caller.
    val codec = try { MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!) }
      catch (e: Exception) { extractor.release(); throw e }
    try { codec.configure(format, null, null, 0); codec.start() }
      catch (e: Exception) { codec.release(); extractor.release(); throw e }

    var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

    // ── RMS-огибающая для waveform ───────────────────────────────────────────────
    val magnitudes = ArrayList<Float>()
    var sumSq = 0.0
    // Samples per RMS chunk, e.g. 44100 Hz gives 2205.
    var samplesPerRms = max(1, sampleRate * CHUNK_MS / 1000)
    var chunkSampleCount = 0

    // ── Шаг окна: фиксированная размерность спектра ──────────────────────────
    val step = if (durationUs > 0) (durationUs/1000/max(1, targetFrames)).toInt().coerceAtLeast(MIN_FRAME_MS) else DEFAULT_FRAME_MS
    // Spectrum hop in mono samples, never below 256. Example: 30 s with 300 target frames gives
    // step 100 ms and hop 4410 at 44100 Hz. When hop is below FFT_SIZE, successive windows
    // overlap.
    var hop = max(256, sampleRate * step / 1000)

    // Кольцевой буфер последних FFT_SIZE моно-сэмплов + накопитель до hop сэмплов
    val ring = FloatArray(FFT_SIZE); var ringPos = 0
    // The first spectrum is taken after hop samples. If that is fewer than FFT_SIZE, the window
    // still contains the ring's initial zeros.
    var hopCounter = 0L; var nextAnalyze = hop.toLong()
    val frames = ArrayList<FloatArray>()
    val re = DoubleArray(FFT_SIZE); val im = DoubleArray(FFT_SIZE)
    val win = DoubleArray(FFT_SIZE) { 0.5 - 0.5 * cos(2*PI*it/(FFT_SIZE-1)) } // Ханн, предвычисленно

    // Stays false, so output is read as 16-bit PCM, until a format change reports float encoding.
    var pcmFloat = false
    val info = MediaCodec.BufferInfo()

    // Shares state with the decode loop through the closure. After the write, ringPos points at
    // the oldest sample, which is why it is passed to fftBands as the start index.
    fun processMono(s: Float) {
      // RMS-огибающая (waveform)
      sumSq += s*s; chunkSampleCount++
      if (chunkSampleCount >= samplesPerRms) { magnitudes.add(sqrt(sumSq/chunkSampleCount).toFloat()); sumSq=0.0; chunkSampleCount=0 }
      // Кольцо + hop-анализ
      ring[ringPos] = s; ringPos = (ringPos + 1) % FFT_SIZE
      hopCounter++
      if (hopCounter >= nextAnalyze) {
        frames.add(fftBands(ring, ringPos, re, im, win, bands, sampleRate))
        nextAnalyze += hop
      }
    }

    var inputDone = false
    var sawEnd = false
    try {
      while (!sawEnd) {
        if (!inputDone) {
          val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
          if (inIdx >= 0) {
            val buf = codec.getInputBuffer(inIdx)!!
            val size = extractor.readSampleData(buf, 0)
            // A negative size means the extractor has no more samples. End of stream is queued once,
            // and inputDone stops further input requests.
            if (size < 0) { codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
            else { codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0); extractor.advance() }
          }
        }
        // Output is polled on every pass, even while input is still being fed, so the decoder never
        // stalls on full buffers.
        when (val outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val f = codec.outputFormat
            sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Rate-dependent sizes are recomputed for the real output format. nextAnalyze keeps its
            // count, so the new hop applies from the next analysis onward.
            pcmFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING) && f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
            samplesPerRms = max(1, sampleRate * CHUNK_MS / 1000)
            hop = max(256, sampleRate * step / 1000)
          }
          MediaCodec.INFO_TRY_AGAIN_LATER -> {}
          else -> if (outIdx >= 0) {
            if (info.size > 0) {
              val out = codec.getOutputBuffer(outIdx)!!
              // Limits reading to the valid region of the output buffer.
              out.position(info.offset); out.limit(info.offset + info.size)
              if (pcmFloat) {
                val fb = out.order(ByteOrder.nativeOrder()).asFloatBuffer()
                val tmp = FloatArray(channels)
                // Reads whole frames only; a trailing partial frame is dropped.
                while (fb.remaining() >= channels) { fb.get(tmp); var m=0f; for (c in 0 until channels) m += tmp[c]; processMono(m/channels) }
              } else {
                val sb = out.order(ByteOrder.nativeOrder()).asShortBuffer()
                val tmp = ShortArray(channels)
                // The channel sum is divided by channels with integer division and then scaled by
                // 1/32768, giving roughly -1..1.
                while (sb.remaining() >= channels) { sb.get(tmp); var m=0; for (c in 0 until channels) m += tmp[c]; processMono(m/channels/32768f) }
              }
            }
            // Buffers are returned even when empty, or the decoder runs out of output slots.
            codec.releaseOutputBuffer(outIdx, false)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawEnd = true
          }
        }
      }
      codec.stop()
    } finally { codec.release(); extractor.release() }
    // Flushes the last partial RMS chunk so short files still yield a value.
    if (chunkSampleCount > 0) magnitudes.add(sqrt(sumSq/chunkSampleCount).toFloat())
    if (magnitudes.isEmpty()) throw IllegalStateException("декодер не отдал ни одного отсчёта: $path")

    // ── Нормировка ───────────────────────────────────────────────────────────
    val resampled = resample(magnitudes, outputLength)
    val peak = resampled.max()
    // A floor that avoids dividing by zero for silent audio.
    val env = peak.coerceAtLeast(1e-6f)
    // спектр: прореживаем до targetFrames кадров
    val stride = max(1, ceil(frames.size.toDouble()/max(1,targetFrames)).toInt())
    val spec = ArrayList<FloatArray>().also { l -> frames.forEachIndexed { i,f -> if (i%stride==0) l.add(f) } }
    var specGlobalMax = 1e-6f; for (f in spec) for (v in f) if (v>specGlobalMax) specGlobalMax=v

    // ── Упаковка под JS ──────────────────────────────────────────────────────
    val resultMap = Arguments.createMap()
    val levelArr = Arguments.createArray()
    // Truncates rather than rounds, e.g. 0.876 becomes 0.87.
    for (v in resampled) levelArr.pushDouble(((v/env).coerceIn(0f, 1f)*100).toInt()/100.0)
    resultMap.putArray("waveform", levelArr)
    resultMap.putInt("bands", bands)
    // Example: step 100 ms with stride 2 gives 200 ms per kept frame.
    resultMap.putDouble("frameMs", (step*stride).toDouble()) // эффективный шаг кадра после прореживания
    val spectroArr = Arguments.createArray()
    // Flattened frame by frame, with bands values per frame.
    for (frame in spec) for (v in frame) spectroArr.pushDouble(((v/specGlobalMax).coerceIn(0f, 1f)*100).toInt()/100.0)
    resultMap.putArray("spectro", spectroArr)
    resultMap.putDouble("durationMs", if (durationUs>0) durationUs/1000.0 else magnitudes.size*CHUNK_MS.toDouble())
    return resultMap
  }

  /** In-place radix-2 FFT (Cooley–Tukey), n — степень двойки. */
  private fun fft(re: DoubleArray, im: DoubleArray) {
    // n must be a power of two, because the butterfly loops halve and double len.
    val n = re.size
    var j = 0
    // Bit-reversal permutation: j tracks the reversed index of i, and each pair is swapped once,
    // when i < j.
    for (i in 0 until n - 1) {
      if (i < j) { var t=re[i]; re[i]=re[j]; re[j]=t; t = im[i]; im[i]=im[j]; im[j]=t }
      var k = n shr 1
      while (k in 1..j) { j -= k; k = k shr 1 }
      j += k
    }
    var len = 2
    while (len <= n) {
      // The twiddle factor is advanced by complex multiplication in the inner loop rather than by
      // calling cos and sin for each k.
      val ang = -2*PI/len; val wlenRe = cos(ang); val wlenIm = sin(ang)
      var i = 0
      while (i < n) {
        var wr = 1.0; var wi = 0.0
        for (k in 0 until len/2) {
          val uRe = re[i+k]; val uIm = im[i+k]
          val vRe = re[i+k+len/2]*wr - im[i+k+len/2]*wi
          val vIm = re[i+k+len/2]*wi + im[i+k+len/2]*wr
          re[i+k] = uRe+vRe; im[i+k] = uIm+vIm
          re[i+k+len/2] = uRe-vRe; im[i+k+len/2] = uIm-vIm
          val nwr = wr*wlenRe - wi*wlenIm; wi = wr*wlenIm + wi*wlenRe; wr = nwr
        }
        i += len
      }
      len = len shl 1
    }
  }

  /** Окно → FFT → magnitude → логарифмически сгруппировано в `bands` полос, лог-масштаб. */
  private fun fftBands(
    ring: FloatArray, oldestIdx: Int,
    re: DoubleArray, im: DoubleArray, win: DoubleArray,
    bands: Int, sampleRate: Int
  ): FloatArray {
    val n = FFT_SIZE
    // Unrolls the ring oldest-first and applies the window. im must be zeroed because the arrays
    // are reused and overwritten in place.
    for (i in 0 until n) { re[i] = ring[(oldestIdx + i) % n] * win[i]; im[i] = 0.0 }
    fft(re, im)
    val nyquist = sampleRate/2.0
    // At 44100 Hz fMax is 8000. At 8000 Hz it drops to 3800, just under Nyquist.
    val fMin = 100.0; val fMax = min(8000.0, nyquist*0.95)
    val out = FloatArray(bands)
    val logStep = ln(fMax/fMin)
    for (b in 0 until bands) {
      val fLo = fMin * exp(logStep * b / bands)
      val fHi = fMin * exp(logStep * (b+1) / bands)
      // Bin index is f·n/sampleRate, e.g. 100 Hz at 44100 Hz gives 2.32, truncated to 2.
      val binLo = (fLo * n / sampleRate).toInt().coerceIn(1, n/2 - 1)
      // Each band spans at least one bin, so the average never divides by zero. Narrow low bands
      // may reuse the same bin.
      val binHi = (fHi * n / sampleRate).toInt().coerceIn(binLo+1, n/2)
      var sum = 0.0; for (k in binLo until binHi) sum += sqrt(re[k]*re[k] + im[k]*im[k])
      val v = sum / (binHi - binLo)
      // компресс логарифмом для гистограмм/спектрограммы
      out[b] = ln(1.0 + v*10.0/n).toFloat()
    }
    return out
  }

  /** Равномерный ресэмпл: усредняем окна. */
  private fun resample(levels: List<Float>, outputLength: Int): FloatArray {
    val n = levels.size
    val out = FloatArray(outputLength)
    for (i in 0 until outputLength) {
      // Example: 10 levels into 4 outputs gives windows 0..2, 2..5, 5..7 and 7..10. When
      // outputLength exceeds the level count, the max forces a one-element window.
      val from = i * n / outputLength; val to = max(from+1, (i+1)*n/outputLength)
      var sum = 0f
      // The min guards the index against running past the last level.
      for (j in from until to) sum += levels[min(j, n-1)]
      out[i] = sum/(to-from)
    }
    return out
  }
}
