/*
 * Hands a pending share payload to JavaScript. consumePendingShare takes it from
 * ShareIntentHandler and turns it into a bridge map with optional text and an items array, one map
 * per shared item.
 */
package com.evmetra

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class ShareIntentModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun clearShared(promise: Promise) {
    promise.resolve(null)
  }

  @ReactMethod
  fun consumePendingShare(promise: Promise) {
    val payload = ShareIntentHandler.takePayload()
    // With nothing pending, the promise resolves to null rather than to an empty map.
    if (payload == null) {
      promise.resolve(null)
      return
    }
    val map: WritableMap = Arguments.createMap()
    payload.text?.let { map.putString("text", it) }
    val arr = Arguments.createArray()
    for (item in payload.items) {
      val m = Arguments.createMap()
      m.putString("uri", item.uri)
      m.putString("mime", item.mimeType)
      item.fileName?.let { m.putString("fileName", it) }
      // The bridge map has no long type, so the size goes out as a double. A size of 2048 arrives
      // in JavaScript as 2048. The fileName and size keys are left out when null.
      item.size?.let { m.putDouble("size", it.toDouble()) }
      arr.pushMap(m)
    }
    map.putArray("items", arr)
    promise.resolve(map)
  }

  companion object {
    const val NAME = "ShareIntent"
  }
}
