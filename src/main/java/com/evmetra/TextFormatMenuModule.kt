/*
 * Adds custom entries to the text-selection action menu of a React Native EditText and reports
 * taps back to JavaScript. attach parses the id/label items, then resolves the view by its react
 * tag on the UI thread. If the view is not there yet, it retries every 100 ms, up to 20 times,
 * before installing a MenuCallback. detach clears that callback. A generation counter shared by
 * both lets the newest attach or detach cancel an older attach that is still retrying.
 * MenuCallback calls emitAction to send textFormatAction events carrying the tapped item's id.
 */
package com.evmetra

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ActionMode
import android.widget.EditText

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerHelper

import app.torbevia.core.FileLogger

class TextFormatMenuModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  private val mainHandler = Handler(Looper.getMainLooper())

  // Bumped by attach/detach; read on the UI thread to drop stale attach attempts.
  @Volatile private var generation = 0

  override fun getName(): String = NAME

  // attach может прийти раньше, чем вью зарегистрирована, — resolve без ретраев вернул бы null
  // и меню не подключилось бы. Ретраим, пока вью не появится.
  @ReactMethod
  fun attach(reactTag: Double, items: ReadableArray) {
    // React tags arrive from JavaScript as doubles.
    val tag = reactTag.toInt()
    // Items are parsed on the calling thread before posting, so the UI-thread work only sees plain
    // pairs.
    val menuItems = parseItems(items)

    // Example: attach A captures 1, then attach B captures 2. A's queued retries then compare 1
    // with 2 and stop.
    generation++
    val myGeneration = generation

    UiThreadUtil.runOnUiThread {
      attemptAttach(tag, menuItems, myGeneration, ATTACH_RETRIES)
    }
  }

  @ReactMethod
  fun detach(reactTag: Double) {
    val tag = reactTag.toInt()
    // Bumping the counter here cancels any attach still retrying, even one for a different tag.
    generation++
    UiThreadUtil.runOnUiThread {
      val view = resolveEditText(tag) ?: return@runOnUiThread
      // detach does not retry. If the view cannot be resolved yet, nothing is cleared.
      view.customSelectionActionModeCallback = null
    }
  }

  private fun attemptAttach(
      tag: Int,
      menuItems: List<Pair<String, String>>,
      myGeneration: Int,
      retriesLeft: Int
  ) {
    // Устарело: к этому времени пришёл более новый attach/detach.
    if (myGeneration != generation) return

    val view = resolveEditText(tag)
    if (view == null) {
      if (retriesLeft > 0) {
        // The first try plus 20 retries 100 ms apart gives up after about 2 seconds.
        mainHandler.postDelayed(
            { attemptAttach(tag, menuItems, myGeneration, retriesLeft - 1) },
            ATTACH_RETRY_DELAY_MS
        )
      } else {
        FileLogger.warn(TAG, "attach: view $tag not found after $ATTACH_RETRIES retries")
      }
      return
    }

    // Replaces whatever selection callback the view had before.
    view.customSelectionActionModeCallback = buildCallback(menuItems)
  }

  private fun buildCallback(menuItems: List<Pair<String, String>>): ActionMode.Callback =
      MenuCallback(menuItems, this)

  private fun parseItems(items: ReadableArray): List<Pair<String, String>> {
    val result = mutableListOf<Pair<String, String>>()
    for (i in 0 until items.size()) {
      // Entries missing a map, id or label are skipped. Positions in the result can therefore
      // differ from input indexes, and MenuCallback uses the result positions.
      val map = items.getMap(i) ?: continue
      val id = map.getString("id") ?: continue
      val label = map.getString("label") ?: continue
      result.add(id to label)
    }
    return result
  }

  private fun resolveEditText(reactTag: Int): EditText? {
    return try {
      // Any failure yields null, which attemptAttach treats the same as a view that is not
      // registered yet, so it retries.
      val uiManager = UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, reactTag)
      val view = uiManager?.resolveView(reactTag)
      view as? EditText
    } catch (e: Exception) {
      Log.w(TAG, "resolveEditText($reactTag) failed", e)
      FileLogger.warn(TAG, "resolveEditText($reactTag) failed: ${e.message}")
      null
    }
  }

  fun emitAction(id: String) {
    val map: WritableMap = Arguments.createMap()
    map.putString("id", id)
    reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_NAME, map)
  }

  companion object {
    const val NAME = "TextFormatMenu"
    const val EVENT_NAME = "textFormatAction"
    private const val TAG = "TextFormatMenuModule"
    /**
     * Menu item ids start at ITEM_ID_BASE and menu order starts at ORDER_BASE, each offset by the
     * item's position.
     */
    internal const val ITEM_ID_BASE = 1000
    internal const val ORDER_BASE = 100
    private const val ATTACH_RETRIES = 20
    private const val ATTACH_RETRY_DELAY_MS = 100L
  }
}
