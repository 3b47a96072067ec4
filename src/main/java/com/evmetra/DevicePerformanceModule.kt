/*
 * Gathers device hardware figures on each getConstants call and hands them to JavaScript: core
 * count, average maximum core frequency read from sysfs, app memory class, total RAM, SoC model
 * and SDK level.
 */
package com.evmetra

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

import java.io.File

// Характеристики устройства: ядра, макс. частота, RAM, SoC. Отдаются в JS через getConstants().
class DevicePerformanceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName() = NAME

  // Средняя макс. частота по ядрам, МГц. -1 — ни одно ядро не прочиталось.
  private fun avgMaxCpuFreqMHz(cores: Int): Int {
    var sum = 0L
    var valid = 0
    for (i in 0 until cores) {
      try {
        // The sysfs value is in kHz and is cut to whole MHz; a core whose file is missing or
        // unreadable is skipped.
        val khz = File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq").readText().trim().toLong()
        if (khz > 0) {
          sum += khz / 1000
          valid++
        }
      } catch (e: Exception) {
        // файл не читается — ядро пропускается
      }
    }
    // Example: cores reading 2000000 and 1800000 kHz give (2000 + 1800) / 2 = 1900 MHz.
    return if (valid == 0) -1 else (sum / valid).toInt()
  }

  override fun getConstants(): MutableMap<String, Any> {
    val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val info = ActivityManager.MemoryInfo()
    am.getMemoryInfo(info)
    val cores = Runtime.getRuntime().availableProcessors()
    val sdk = Build.VERSION.SDK_INT
    @Suppress("NewApi")
    val socModel = if (sdk >= Build.VERSION_CODES.S) Build.SOC_MODEL else ""
    // Total RAM goes over as a Double, the number type JavaScript receives.
    return mutableMapOf(
      "cpuCount" to cores,
      "avgMaxCpuFreqMHz" to avgMaxCpuFreqMHz(cores),
      "memoryClass" to am.getMemoryClass(),
      "totalRamBytes" to info.totalMem.toDouble(),
      "socModel" to socModel,
      "sdkInt" to sdk,
    )
  }

  companion object {
    const val NAME = "DevicePerformance"
  }
}
