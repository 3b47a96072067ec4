/*
 * Runs timers requested from JavaScript on the main looper and emits nativeTimerFired with the
 * timer's id when one elapses. start and cancel only post work to the handler, so every read and
 * write of pending happens on the main thread. Starting an id that is already pending replaces its
 * earlier timer.
 */
package com.evmetra

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class NativeTimerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "NativeTimer"
    const val EVENT_NAME = "nativeTimerFired"
  }

  override fun getName(): String = NAME

  private val handler = Handler(Looper.getMainLooper())
  /**
   * Maps each id to its scheduled runnable. The entry is removed when the timer fires or is
   * cancelled.
   */
  private val pending = HashMap<Int, Runnable>()

  @ReactMethod
  fun start(timerId: Double, delayMs: Double) {
    // Ids arrive as JavaScript numbers and are truncated, so 3.7 becomes 3.
    val id = timerId.toInt()
    handler.post {
      // Restarting an id removes its previous callback, so only the latest start fires.
      pending.remove(id)?.let(handler::removeCallbacks)
      val runnable = Runnable {
        // The entry is removed before emitting, so a later cancel for this id does nothing.
        pending.remove(id)
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(EVENT_NAME, id)
      }
      pending[id] = runnable
      // Negative delays become zero, so the timer runs on a later turn of the main loop.
      handler.postDelayed(runnable, delayMs.toLong().coerceAtLeast(0L))
    }
  }

  @ReactMethod
  fun cancel(timerId: Double) {
    val id = timerId.toInt()
    handler.post {
      pending.remove(id)?.let(handler::removeCallbacks)
    }
  }

  /**
   * These listener methods are no-ops, present so a JavaScript event emitter can attach to this
   * module.
   */
  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) = Unit

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) = Unit

  override fun invalidate() {
    // Passing null drops every queued callback, including start and cancel posts that have not
    // run, so no event fires after teardown.
    handler.removeCallbacksAndMessages(null)
    pending.clear()
    super.invalidate()
  }
}
