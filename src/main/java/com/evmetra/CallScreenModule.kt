/*
 * Lets JavaScript switch the current activity into or out of call-screen mode by passing it and
 * the flag to LockScreenWindowHelper.setShowOnLocked.
 */
package com.evmetra

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import app.torbevia.core.LockScreenWindowHelper

// Режим экрана звонка для текущей Activity; резолвит true, если Activity была.
class CallScreenModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = NAME

    @ReactMethod
    fun setCallMode(active: Boolean, promise: Promise) {
      // The activity may be null; the promise then resolves false so JavaScript can tell no
      // activity was present.
      val activity = currentActivity
      LockScreenWindowHelper.setShowOnLocked(activity, active)
      promise.resolve(activity != null)
    }

    companion object {
      const val NAME = "CallScreen"
    }
}
