/*
 * The list of autolinked packages, as React Native's Gradle autolinking generates it for an app
 * with no autolinked libraries: React Native's core package alone.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

class PackageList(private val reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage(null))
}
