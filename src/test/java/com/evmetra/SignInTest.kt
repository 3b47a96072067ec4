/*
 * Tests the VkAuth and YandexAuth modules: VkAuth passes its state, code challenge and scopes to
 * VKID and settles from the callback it registers there, while YandexAuth starts an activity for
 * result and settles from its answer. Each attempt's promise is a Settled, so tests can check
 * whether and how it settled after each event.
 */
package com.evmetra

import android.app.Activity
import android.content.Intent
import com.evmetra.host.JsSide
import com.evmetra.host.Settled
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.yandex.authsdk.YandexAuthSdk
import core.VkSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = JsSide(activity)
    /**
     * The callback registered by the latest authorize call; after a new call it gives the new
     * attempt's callback.
     */
    private val vk get() = VKID.instance.pendingCallback!!

    /**
     * Scopes are passed as one space-separated string, and the double space checks that empty
     * parts are dropped.
     */
    private fun authorize() = Settled().also { (js.module("VkAuth") as VkAuthModule).authorize("st", "ch", "email  phone", it.promise) }
    private fun settled(s: Settled) = s.also { js.await(5000) { s.done } }
    /**
     * Formats a rejection as code, a space, and message.
     */
    private fun rejected(s: Settled) = "${s.code} ${s.message}"
    private fun idle(ms: Long) = shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(ms))

    @Test
    fun vkAuthorizeResolvesCodeAndDeviceId() {
        val s = authorize()
        val params = VKID.instance.pendingParams!!
        assertEquals(listOf("st", "ch", setOf("email", "phone")), listOf(params.state, params.codeChallenge, params.scopes))
        vk.onAuthCode(AuthCodeData("c1", "d1"), false)
        idle(100)
        // A code delivered with false doesn't settle the attempt; only the one with true does.
        assertFalse(s.done)
        vk.onAuthCode(AuthCodeData("c1", "d1"), true)
        val map = (settled(s).value as com.facebook.react.bridge.ReadableMap)
        assertEquals("c1 d1", map.getString("code") + " " + map.getString("deviceId"))
    }

    @Test
    fun vkFailuresAndANewAttemptReject() {
        val first = authorize()
        val stale = vk
        val second = authorize()
        // Starting a second attempt rejects the first with VK_AUTH.
        assertEquals("VK_AUTH", settled(first).code)
        // A late answer on the first attempt's callback is ignored, so the second attempt settles
        // only from its own failure.
        stale.onAuthCode(AuthCodeData("old", "d"), true)
        vk.onFail(VKIDAuthFail("boom"))
        assertEquals("VK_AUTH boom", rejected(settled(second)))
        authorize().also { vk.onFail(VKIDAuthFail.Canceled("x")); assertEquals("CANCELLED", settled(it).code) }
        // An access token without an auth code is rejected.
        authorize().also { vk.onAuth(AccessToken("t")); assertEquals("VK_AUTH", settled(it).code) }
    }

    @Test
    fun vkOrphanTimerCancelsOnlyItsOwnAttempt() {
        val first = authorize()
        // A host resume while an attempt is pending starts a timer that cancels that attempt.
        js.context.onHostResume(activity)
        idle(1000)
        val second = authorize()
        // The new attempt rejected the first at once.
        assertEquals("VK_AUTH", first.code)
        idle(2500)
        // At 3500 ms, the first resume's timer has run out without touching the second attempt.
        assertFalse(second.done)
        js.context.onHostResume(activity)
        idle(2900)
        assertFalse(second.done)
        idle(200)
        // The second resume's timer fired between 2900 and 3100 ms after that resume, cancelling
        // the attempt it belongs to.
        assertEquals("CANCELLED", second.code)
    }

    @Test
    fun vkNotConfiguredAndNoActivityReject() {
        // VkSettings is global, so the finally block restores it for the tests that follow.
        VkSettings.isInitialized = false
        try {
            assertEquals("VK_AUTH", js.call("VkAuth", "authorize", "s", "c", "e").code)
        } finally {
            VkSettings.isInitialized = true
        }
        // An activity that isn't a MainActivity gives NO_ACTIVITY for both providers.
        val plain = JsSide(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals("NO_ACTIVITY", plain.call("VkAuth", "authorize", "s", "c", "e").code)
        assertEquals("NO_ACTIVITY", plain.call("YandexAuth", "login").code)
    }

    private fun login() = Settled().also { (js.module("YandexAuth") as YandexAuthModule).login(it.promise) }
    /**
     * Feeds a result to the activity started for result last.
     */
    private fun answer(code: Int, data: Intent?) = shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, code, data) }

    @Test
    fun yandexLoginGivesTokenOrRejects() {
        val s = login()
        // A second login while one is pending rejects at once.
        assertEquals("YANDEX_AUTH", login().code)
        answer(Activity.RESULT_OK, Intent().putExtra(YandexAuthSdk.EXTRA_TOKEN, "tok"))
        assertEquals("tok", settled(s).value)
        login().also { answer(Activity.RESULT_CANCELED, null); assertEquals("CANCELLED", settled(it).code) }
        login().also {
            answer(Activity.RESULT_FIRST_USER, Intent().putExtra(YandexAuthSdk.EXTRA_ERROR, "bad"))
            assertEquals("YANDEX_AUTH bad", rejected(settled(it)))
        }
    }
}
