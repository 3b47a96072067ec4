/*
 * Hosts the React Native root component and connects two native screens, Yandex sign-in and QR
 * scanning, to JavaScript promises. Both result launchers are registered in onCreate. Each start
 * method stores its promise in a field before launching. The matching result handler then takes
 * that promise, clears the field and settles it exactly once. A non-null field means a request is
 * still pending, so a second start call is rejected at once. onCreate and onNewIntent also pass
 * incoming intents to ShareIntentHandler.
 */
package com.evmetra

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import app.torbevia.core.LockScreenWindowHelper
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Promise
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk

class MainActivity : ReactActivity() {

  /**
   * Вход через Яндекс: SDK, лаунчер его контракта и promise, ожидающий
   * результат входа.
   */
  private lateinit var yandexAuthSdk: YandexAuthSdk
  private lateinit var yandexLoginLauncher: ActivityResultLauncher<YandexAuthLoginOptions>
  /**
   * Set by startYandexLogin and cleared by handleYandexAuthResult; while it is non-null, a login
   * is pending.
   */
  private var yandexLoginPromise: Promise? = null

  private lateinit var qrScanLauncher: ActivityResultLauncher<ScanOptions>
  /**
   * The pending QR scan promise, set by startQrScan and cleared by handleQrScanResult before it is
   * settled.
   */
  private var qrScanPromise: Promise? = null

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return DefaultReactActivityDelegate(
        this,
        mainComponentName,
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.fabricEnabled
    ) // fabricEnabled
  }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "VideoCallApp"

    override fun onCreate(savedInstanceState: Bundle?) {
    // Re-apply lock screen window flags before super.onCreate.
    LockScreenWindowHelper.reapplyWindowFlags(this)

    // A share intent is handled only on a fresh launch; when the activity is recreated from saved
    // state, its intent is not handled again.
    if (savedInstanceState == null) {
      ShareIntentHandler.handleShareIntent(intent, this)
    }

    // Лаунчеры регистрируются в onCreate — до перехода Activity в STARTED.
    yandexAuthSdk = YandexAuthSdk.create(YandexAuthOptions(this))
    yandexLoginLauncher = registerForActivityResult(yandexAuthSdk.contract) { result ->
      handleYandexAuthResult(result)
    }
    qrScanLauncher = registerForActivityResult(ScanContract()) { scanResult ->
      handleQrScanResult(scanResult)
    }

    // Passing null instead of savedInstanceState means super.onCreate restores no saved state.
    super.onCreate(null)
  }

  /**
   * Intent Activity заменяется новым только тогда, когда он был обработан
   * как share-intent.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Only a handled share intent replaces the activity's intent, so later calls to getIntent
    // return that share.
    if (ShareIntentHandler.handleShareIntent(intent, this)) {
      setIntent(intent)
    }
  }

  /**
   * Передаёт результат входа через Яндекс в ожидающий promise: токен при
   * успехе, иначе отказ.
   */
  private fun handleYandexAuthResult(result: YandexAuthResult) {
    // A result that arrives with no pending promise is dropped. Clearing the field before settling
    // frees the slot for the next startYandexLogin call.
    val promise = yandexLoginPromise ?: return
    yandexLoginPromise = null
    when (result) {
      is YandexAuthResult.Success -> {
        promise.resolve(result.token.value)
      }
      YandexAuthResult.Cancelled -> {
        promise.reject("CANCELLED", "User cancelled")
      }
      is YandexAuthResult.Failure -> {
        promise.reject("YANDEX_AUTH", result.exception.message ?: "Yandex auth failed")
      }
    }
  }

  /** Отмена и пустой QR дают отказ, иначе promise получает содержимое кода. */
  private fun handleQrScanResult(scanResult: ScanIntentResult) {
    val promise = qrScanPromise ?: return
    qrScanPromise = null
    val contents = scanResult.contents
    // Example: null contents gives CANCELLED, "" gives UNAVAILABLE, and "abc" resolves with "abc".
    when {
      contents == null -> promise.reject("CANCELLED", "Сканирование отменено")
      contents.isEmpty() -> promise.reject("UNAVAILABLE", "Пустой QR")
      else -> promise.resolve(contents)
    }
  }

  /**
   * Открыть сканер QR-кодов (без звукового сигнала, с необязательной
   * подсказкой). Одновременно открыт только один сканер.
   */
  fun startQrScan(prompt: String, promise: Promise) {
    if (qrScanPromise != null) {
      promise.reject("UNAVAILABLE", "Сканер уже открыт")
      return
    }
    // Stored before launching so that handleQrScanResult can find it when the result arrives.
    qrScanPromise = promise
    val options = ScanOptions()
      .setDesiredBarcodeFormats("QR_CODE")
      .setBeepEnabled(false)
    // An empty prompt leaves the prompt option unset.
    if (prompt.isNotEmpty()) {
      options.setPrompt(prompt)
    }
    // Результат вернётся в qrScanLauncher, зарегистрированный в onCreate.
    qrScanLauncher.launch(options)
  }

  /**
   * Открыть экран входа через Яндекс. Одновременно идёт только один вход.
   */
  fun startYandexLogin(promise: Promise) {
    if (yandexLoginPromise != null) {
      promise.reject("YANDEX_AUTH", "Yandex login already in progress")
      return
    }
    yandexLoginPromise = promise
    // Результат вернётся в yandexLoginLauncher, зарегистрированный в onCreate.
    yandexLoginLauncher.launch(YandexAuthLoginOptions())
  }
}
