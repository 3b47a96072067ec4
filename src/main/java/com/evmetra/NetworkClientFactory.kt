/*
 * The factory React Native's network module builds its HTTP client from. Installed at start with
 * the app's context, it makes React Native's default client for that context, whose disk cache
 * lives in the app's cache folder.
 */
package com.evmetra

import android.content.Context
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient

class NetworkClientFactory private constructor(private val context: Context) : OkHttpClientFactory {

  override fun createNewNetworkModuleClient(): OkHttpClient =
      OkHttpClientProvider.createClientBuilder(context).build()

  companion object {
    fun install(context: Context) {
      OkHttpClientProvider.setOkHttpClientFactory(NetworkClientFactory(context.applicationContext))
    }
  }
}
