/*
 * Runs VK ID sign-in for JS and resolves with an authorization code and device id rather than a
 * token. Only one promise is pending at a time: authorize bumps currentAttempt and stores the
 * promise. Every SDK callback or resume timer passes its attempt number to resolvePending, which
 * hands the promise over only while that number is still current.
 */
package com.evmetra

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import config.VkConfig

class VkAuthModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    override fun getName(): String = NAME

    companion object {
        const val NAME = "VkAuth"

        // Сколько ждём коллбек VK после возврата в приложение, прежде чем считать вход отменённым.
        private const val ORPHAN_TIMEOUT_MS = 3_000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    // Единственный ожидающий промис. [currentAttempt] — номер текущей попытки: промис отдаётся
    // только коллбеку или таймеру этой попытки.
    @Volatile private var pendingPromise: Promise? = null
    @Volatile private var currentAttempt: Long = 0

    init {
        reactContext.addLifecycleEventListener(this)
    }

    /** Отдаёт промис попытке, которой он принадлежит, и только ей. */
    private fun resolvePending(attempt: Long, action: (Promise) -> Unit) {
        // The check and the clearing happen under the lock, so at most one caller ever gets the
        // promise, and action then runs outside it. A stale or already-settled attempt simply
        // returns.
        val promise = synchronized(this) {
            if (attempt != currentAttempt) return
            val p = pendingPromise ?: return
            pendingPromise = null
            p
        }
        action(promise)
    }

    @ReactMethod
    fun authorize(state: String, codeChallenge: String, scope: String, promise: Promise) {
        if (!VkConfig.instance.isConfigured) {
            promise.reject("VK_AUTH", "Вход через VK не настроен.")
            return
        }

        // Only a ComponentActivity is accepted as host. Anything else rejects with NO_ACTIVITY
        // before any state changes.
        val activity = reactContext.currentActivity as? ComponentActivity ?: run {
            promise.reject("NO_ACTIVITY", "No activity")
            return
        }

        val attempt: Long
        synchronized(this) {
            // Новая попытка до ответа на прежнюю: прежний промис отклоняем.
            pendingPromise?.reject("VK_AUTH", "Вход через VK прерван новой попыткой")
            // Callbacks still arriving for the previous attempt now carry an older number and are
            // ignored.
            attempt = ++currentAttempt
            pendingPromise = promise
        }

        val authParams = VKIDAuthParams {
            this.state = state
            this.codeChallenge = codeChallenge
            // Scopes are space-separated, and blanks from doubled spaces are dropped, so "email
            // phone" becomes {email, phone}.
            this.scopes = scope.split(" ").filter { it.isNotBlank() }.toSet()
        }

        VKID.instance.authorize(activity, object : VKIDAuthCallback {

            override fun onFail(fail: VKIDAuthFail) {
                resolvePending(attempt) { p ->
                    if (fail is VKIDAuthFail.Canceled) {
                        // Canceled maps to CANCELLED, the same code the resume timer uses. Any
                        // other failure rejects with VK_AUTH and the SDK's description.
                        p.reject("CANCELLED", "User cancelled")
                    } else {
                        p.reject("VK_AUTH", fail.description)
                    }
                }
            }

            override fun onAuth(accessToken: AccessToken) {
                // Ждём код для обмена на своей стороне; готовый токен от SDK — ошибка.
                resolvePending(attempt) { p ->
                    p.reject("VK_AUTH", "SDK обменял код сам: PKCE не был передан")
                }
            }

            override fun onAuthCode(data: AuthCodeData, checkDelayed: Boolean) {
                // Calls with checkDelayed false are ignored and leave the promise pending.
                if (!checkDelayed) return
                resolvePending(attempt) { p ->
                    val map = Arguments.createMap().apply {
                        putString("code", data.code)
                        putString("deviceId", data.deviceId)
                    }
                    p.resolve(map)
                }
            }
        }, authParams)
    }

    // Если после возврата в приложение за [ORPHAN_TIMEOUT_MS] коллбек VK так и не пришёл,
    // отклоняем ожидающий промис этой попытки как отменённый.
    override fun onHostResume() {
        val attempt: Long
        synchronized(this) {
            if (pendingPromise == null) return
            attempt = currentAttempt
        }
        // Example: attempt 2 is pending at resume, t=0. If the code arrives at t=1 s, the timer at
        // t=3 s finds no promise and does nothing. If authorize ran again meanwhile, the attempt
        // number no longer matches. Each resume arms its own timer.
        mainHandler.postDelayed({
            resolvePending(attempt) { p ->
                p.reject("CANCELLED", "Окно VK ID закрыто без ответа")
            }
        }, ORPHAN_TIMEOUT_MS)
    }

    override fun onHostPause() {
    }

    override fun onHostDestroy() {}
}
