/*
 * Stand-in for VK ID's sign-in request and answer types (com.vk.id.auth): the parameters the app
 * sets, the callback it gets, and the authorization code.
 */
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

class VKIDAuthParams private constructor() {
    var state: String? = null
    var codeChallenge: String? = null
    var scopes: Set<String> = emptySet()

    companion object {
        operator fun invoke(init: VKIDAuthParams.() -> Unit): VKIDAuthParams = VKIDAuthParams().apply(init)
    }
}

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)
    fun onAuthCode(data: AuthCodeData, checkDelayed: Boolean)
    fun onFail(fail: VKIDAuthFail)
}

class AuthCodeData(val code: String, val deviceId: String)
