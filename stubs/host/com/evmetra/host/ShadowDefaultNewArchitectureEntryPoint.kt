/*
 * Stand-in for React Native's native runtime, part 3: the feature-flag JNI behind
 * DefaultNewArchitectureEntryPoint.load. It switches the flags to React Native's pure-Kotlin
 * accessor, fresh for every start, and then runs the real load.
 */
package com.evmetra.host

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(DefaultNewArchitectureEntryPoint::class)
class ShadowDefaultNewArchitectureEntryPoint {
    companion object {
        @JvmStatic @Implementation
        fun load(turboModulesEnabled: Boolean, fabricEnabled: Boolean, bridgelessEnabled: Boolean) {
            ReactNativeFeatureFlagsForTests.setUp()
            reflector(RealEntryPoint::class.java).load(turboModulesEnabled, fabricEnabled, bridgelessEnabled)
        }
    }

    @ForType(DefaultNewArchitectureEntryPoint::class)
    interface RealEntryPoint {
        @Static @Direct fun load(turboModulesEnabled: Boolean, fabricEnabled: Boolean, bridgelessEnabled: Boolean)
    }
}
