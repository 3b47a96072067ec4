/*
 * Checks each emoji string sent from JavaScript against the default Paint's fonts and returns the
 * ones that have a glyph, in their original order. Each call starts a fresh thread so the bridge
 * thread isn't blocked, and the promise is settled from that thread.
 */
package com.evmetra

import android.graphics.Paint
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

// Мост для фильтрации эмодзи, которые система не может отрисовать; проверка идёт в отдельном потоке.
class EmojiSupportModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun filterRenderable(emoji: ReadableArray, promise: Promise) {
        Thread {
            try {
                val paint = Paint()
                val result = Arguments.createArray()
                for (i in 0 until emoji.size()) {
                    // Null entries are dropped silently. Duplicates are kept as many times as they
                    // were given.
                    val sequence = emoji.getString(i) ?: continue
                    // hasGlyph tests the whole string, so a multi-codepoint emoji is judged as one
                    // unit.
                    if (paint.hasGlyph(sequence)) result.pushString(sequence)
                }
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("EMOJI_FILTER_FAILED", e)
            }
        }.start()
    }

    companion object {
        const val NAME = "EmojiSupport"
    }
}
