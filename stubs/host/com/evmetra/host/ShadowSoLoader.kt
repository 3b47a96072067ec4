/*
 * Stand-in for React Native's native runtime, part 1: SoLoader. No .so file can load on the JVM,
 * so init and loadLibrary do nothing.
 */
package com.evmetra.host

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping?) {}
        @JvmStatic @Implementation fun init(context: Context, flags: Int) {}
        @JvmStatic @Implementation fun init(context: Context, nativeExopackage: Boolean) {}
        @JvmStatic @Implementation fun isInitialized(): Boolean = true
        @JvmStatic @Implementation fun loadLibrary(name: String): Boolean = true
        @JvmStatic @Implementation fun loadLibrary(name: String, flags: Int): Boolean = true
    }
}
