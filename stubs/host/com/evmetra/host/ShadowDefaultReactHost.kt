/*
 * Stand-in for React Native's native runtime, part 4: the Hermes/JSI host behind
 * DefaultReactHost.getDefaultReactHost. It hands out a ReactHost with no JS runtime, one per
 * application, whose surfaces show a plain ReactRootView and remember the component they run.
 */
package com.evmetra.host

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.runtime.JSRuntimeFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
    companion object {
        private var host: ReactHost? = null
        private var owner: Any? = null

        /** The root component of the last surface the host created. */
        var surfaceModule: String? = null
            private set

        @JvmStatic @Implementation
        fun getDefaultReactHost(
            context: Context,
            reactNativeHost: ReactNativeHost,
            jsRuntimeFactory: JSRuntimeFactory?,
        ): ReactHost {
            // Robolectric keeps statics between tests: one host per application.
            val app = RuntimeEnvironment.getApplication()
            if (owner !== app) { host = answering(ReactHost::class.java, ::answerHost); owner = app; surfaceModule = null }
            return host!!
        }

        private fun answerHost(name: String, args: Array<Any?>): Any? {
            if (name != "createSurface") return null
            val context = args[0] as Context
            surfaceModule = args[1] as String
            val view = ReactRootView(context)
            return answering(ReactSurface::class.java) { method, _ ->
                when (method) { "getView" -> view; "getModuleName" -> args[1]; "getContext" -> context; else -> null }
            }
        }
    }
}
