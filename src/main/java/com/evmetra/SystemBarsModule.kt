/*
 * Lets JavaScript restyle the system bars of the current activity and of any open React Native
 * modal dialogs. Every method takes the current activity and does its window work inside
 * runOnUiThread. The modal methods reach each ReactModalHostView through a walk of the decor view
 * tree, then act on that host's dialog window. lightIcons is always inverted before it reaches the
 * insets controller, because a light bar appearance there means dark icons.
 */
package com.evmetra

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.views.modal.ReactModalHostView

class SystemBarsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun setNavigationBarColor(color: String, lightIcons: Boolean, promise: Promise) {
    // With no activity attached, the promise resolves to false instead of rejecting, so callers
    // can treat the call as a no-op.
    val activity = currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }

    val parsedColor =
        try {
          // A string parseColor rejects ends the call with BAD_COLOR before any UI work is posted.
          Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
          promise.reject("BAD_COLOR", "Не разобрать цвет: $color", e)
          return
        }

    activity.runOnUiThread {
      val window = activity.window
      // The deprecated bar-color setter is used only below Android 15. The window background
      // drawable set next is applied on every version.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        @Suppress("DEPRECATION")
        window.navigationBarColor = parsedColor
      }
      window.setBackgroundDrawable(ColorDrawable(parsedColor))

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Turns off the system contrast scrim, so the chosen color is not tinted over.
        window.isNavigationBarContrastEnforced = false
      }

      WindowCompat.getInsetsController(window, window.decorView)
          .isAppearanceLightNavigationBars = !lightIcons
    }
    // Resolves true once the UI work is posted, not after it has run.
    promise.resolve(true)
  }

  @ReactMethod
  fun setModalImmersive(immersive: Boolean) {
    val activity = currentActivity ?: return
    activity.runOnUiThread {
      val root = activity.window.decorView
      forEachModalHost(root) { host ->
        val window = host.dialog?.window ?: return@forEachModalHost
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (immersive) {
          controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
          controller.show(WindowInsetsCompat.Type.systemBars())
        }
      }
    }
  }

  @ReactMethod
  fun styleModalWindows(lightIcons: Boolean) {
    val activity = currentActivity ?: return
    activity.runOnUiThread {
      val root = activity.window.decorView
      forEachModalHost(root) { host ->
        val window = host.dialog?.window ?: return@forEachModalHost
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
          @Suppress("DEPRECATION")
          window.navigationBarColor = Color.TRANSPARENT
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightNavigationBars = !lightIcons
        controller.isAppearanceLightStatusBars = !lightIcons
      }
    }
  }

  /**
   * Depth-first over the whole subtree, including a host's own children, so nested hosts are also
   * visited.
   */
  private fun forEachModalHost(view: View, action: (ReactModalHostView) -> Unit) {
    if (view is ReactModalHostView) {
      action(view)
    }
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        forEachModalHost(view.getChildAt(i), action)
      }
    }
  }

  companion object {
    const val NAME = "SystemBars"
  }
}
