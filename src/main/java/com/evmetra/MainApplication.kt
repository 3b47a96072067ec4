/*
 * Sets up the process-wide React Native host and native services when the application starts. The
 * host supplies the autolinked packages plus two added by hand and loads the index JS module. It
 * has developer support off and both the New Architecture and Hermes on, and reactHost is built
 * from this same reactNativeHost. onCreate creates the notification channels and tries to set up
 * VK ID. It then initializes file logging, the network client, SoLoader and the New Architecture
 * entry point, in that order.
 */
package com.evmetra

import android.app.Application
import android.util.Log

import app.torbevia.core.GeneralNotificationChannel
import app.torbevia.core.IncomingCallNotifications
import app.torbevia.core.KimoReactPackage
import app.torbevia.core.ShareIntentReactPackage
import app.torbevia.core.FileLogger
import core.VkSettings

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.vk.id.VKID

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): MutableList<ReactPackage> {
          // The autolinked list is appended to, so the two packages added by hand come after every
          // autolinked one.
          val packages = PackageList(this).packages
          // Packages that cannot be autolinked yet are added manually here.
          packages.add(KimoReactPackage())
          packages.add(ShareIntentReactPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()

    // Каналы уведомлений: для входящих звонков и общий.
    IncomingCallNotifications.ensureIncomingCallChannel(this)
    GeneralNotificationChannel.ensureGeneralChannel(this)
    // Сбой инициализации VK ID не роняет приложение: вход через VK просто
    // отключается, ошибка уходит в лог.
    try {
      VKID.init(this)
      VKID.logsEnabled = false
      VkSettings.isInitialized = true
    } catch (e: Throwable) {
      Log.w("VkAuth", "VKID.init() failed, VK sign-in disabled", e)
    }
    FileLogger.init(this)
    NetworkClientFactory.install(this)
    // SoLoader is initialized before DefaultNewArchitectureEntryPoint.load, which loads native
    // libraries through it.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // Load the native entry point for the New Architecture.
    DefaultNewArchitectureEntryPoint.load()
  }
}
