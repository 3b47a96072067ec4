/*
 * Stand-in for Yandex's auth SDK 3 (com.yandex.authsdk), which no registry here serves. Its
 * contract opens the login screen with an intent and reads the screen's answer: RESULT_OK with a
 * token is a success, RESULT_CANCELED a cancellation, anything else a failure.
 */
package com.yandex.authsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class YandexAuthOptions(val context: Context)

class YandexAuthLoginOptions

class YandexAuthToken(val value: String)

class YandexAuthException(message: String) : Exception(message)

sealed class YandexAuthResult {
    class Success(val token: YandexAuthToken) : YandexAuthResult()
    object Cancelled : YandexAuthResult()
    class Failure(val exception: YandexAuthException) : YandexAuthResult()
}

class YandexAuthSdk private constructor(private val options: YandexAuthOptions) {

    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> =
        object : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            // Ignores the login options and reaches only an activity of this app that handles
            // ACTION_LOGIN, where the real SDK opens its own login screen.
            override fun createIntent(context: Context, input: YandexAuthLoginOptions): Intent =
                Intent(ACTION_LOGIN).setPackage(options.context.packageName)

            override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult {
                val token = intent?.getStringExtra(EXTRA_TOKEN)
                return when {
                    resultCode == Activity.RESULT_OK && token != null -> YandexAuthResult.Success(YandexAuthToken(token))
                    resultCode == Activity.RESULT_CANCELED -> YandexAuthResult.Cancelled
                    else -> YandexAuthResult.Failure(
                        YandexAuthException(intent?.getStringExtra(EXTRA_ERROR) ?: "Login failed"))
                }
            }
        }

    companion object {
        const val ACTION_LOGIN = "com.yandex.authsdk.LOGIN"
        const val EXTRA_TOKEN = "com.yandex.authsdk.EXTRA_TOKEN"
        const val EXTRA_ERROR = "com.yandex.authsdk.EXTRA_ERROR"

        fun create(options: YandexAuthOptions): YandexAuthSdk = YandexAuthSdk(options)
    }
}
