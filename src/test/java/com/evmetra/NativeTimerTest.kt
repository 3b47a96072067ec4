/*
 * Checks NativeTimer's one-shot timers on the main looper: each id fires once after its delay as a
 * nativeTimerFired event, restarting an id replaces its pending timer, and cancel drops it.
 */
package com.evmetra

import android.os.Looper.getMainLooper
import com.evmetra.host.JsSide
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeTimerTest {
    @Test
    fun timerFiresAfterItsDelayAndIsReplacedOrCancelled() {
        val js = JsSide(null)
        // Advances the looper by ms and returns the ids of every timer event so far, not only the
        // new ones.
        fun fired(ms: Long): List<Any?> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
            return js.context.events.filter { it.first == "nativeTimerFired" }.map { it.second }
        }
        js.call("NativeTimer", "start", 1.0, 300.0)
        js.call("NativeTimer", "start", 2.0, 100.0)
        js.call("NativeTimer", "start", 3.0, 100.0)
        js.call("NativeTimer", "cancel", 3.0)
        assertEquals(listOf<Any>(), fired(99))
        assertEquals(listOf(2), fired(1))
        js.call("NativeTimer", "start", 1.0, 500.0)
        // Id 1 was restarted at 100 ms with a 500 ms delay, so the first timer for id 1, due at
        // 300 ms, never fires; the new one fires at 600 ms.
        assertEquals(listOf(2), fired(499))
        assertEquals(listOf(2, 1), fired(1))
        // Timers don't repeat.
        assertEquals(listOf(2, 1), fired(5000))
    }
}
