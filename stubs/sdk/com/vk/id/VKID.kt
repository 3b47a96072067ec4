/*
 * Stand-in for VK ID's SDK (com.vk.id), which no registry here serves. It holds only what the app
 * calls. authorize answers nothing by itself: it keeps the callback and the parameters of the last
 * request, and whoever plays VK's side answers through them.
 */
package com.vk.id

import android.content.Context
import androidx.activity.ComponentActivity
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

class VKID private constructor(val context: Context) {

    /** The callback of the last authorize call, through which VK's side answers. */
    var pendingCallback: VKIDAuthCallback? = null
        private set

    /** The parameters of the last authorize call. */
    var pendingParams: VKIDAuthParams? = null
        private set

    fun authorize(activity: ComponentActivity, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        pendingCallback = callback
        pendingParams = params
    }

    companion object {
        private var current: VKID? = null

        val instance: VKID
            get() = current ?: throw IllegalStateException("VKID.init was not called")

        var logsEnabled: Boolean = true

        fun init(context: Context) {
            current = VKID(context.applicationContext)
        }
    }
}

/** An access token, which the SDK gives when it exchanged the code itself. */
class AccessToken(val token: String)

/** Why a sign-in failed; Canceled when the user closed it. */
open class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
}
