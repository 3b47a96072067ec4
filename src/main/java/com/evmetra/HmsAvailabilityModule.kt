/*
 * Registers the "HmsAvailability" native module with React Native; no file calls a method of it yet.
 */
package com.evmetra

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class HmsAvailabilityModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  companion object {
    const val NAME = "HmsAvailability"
  }
}
