/*
 * Tests TextFormatMenu, which looks up a React view by tag through Fabric's UI manager and
 * installs a selection action-mode callback listing custom format items on it. The bridge, UI
 * manager and native loader are replaced with proxies, and which view tag 42 resolves to is
 * switched through shown to test retrying and detaching.
 */
package com.evmetra

import android.os.Looper.getMainLooper
import android.view.ActionMode
import android.view.ViewGroup
import android.widget.EditText
import com.evmetra.host.JsSide
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextFormatMenuTest {
    /**
     * The view that tag 42 resolves to; null means the view isn't there yet.
     */
    private var shown: EditText? = null

    /**
     * Builds a dynamic proxy of interface T that passes every call's method name and arguments,
     * never null, to answer.
     */
    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a ?: arrayOf()) } as T

    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun attachRetriesUntilTheViewAppearsAndItsItemsEmitTheirIds() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val js = JsSide(a)
        // Fabric's UI manager, found through the bridge as UIManagerHelper looks; no .so loads on the JVM.
        NativeLoader.initIfUninitialized(fake<NativeLoaderDelegate> { _, _ -> true })
        val ui = fake<UIManager> { m, args -> if (m == "resolveView" && args[0] == 42) shown else null }
        val bridge = fake<CatalystInstance> { m, _ -> if (m == "getFabricUIManager") ui else if (m == "isDestroyed") false else null }
        // Installs the fake bridge in the context's private mCatalystInstance field.
        BridgeReactContext::class.java.getDeclaredField("mCatalystInstance").apply { isAccessible = true }.set(js.context, bridge)
        val et = EditText(a).also { a.findViewById<ViewGroup>(android.R.id.content)!!.addView(it) }
        // JsSide passes maps in arrays as plain maps: items built as the bridge gives them.
        val module = js.module("TextFormatMenu") as TextFormatMenuModule
        // The middle item has no label and is left off the menu, as the titles below show.
        val items = JavaOnlyArray.of(JavaOnlyMap.of("id", "bold", "label", "B"), JavaOnlyMap.of("id", "x"), JavaOnlyMap.of("id", "italic", "label", "I"))
        module.attach(42.0, items)
        idle(1000)
        // After a second of retries the view still doesn't resolve, so no callback is installed.
        assertNull(et.customSelectionActionModeCallback)
        shown = et
        // Once tag 42 resolves, a later retry installs the callback.
        idle(100)
        val menu = et.customSelectionActionModeCallback!!
        var closed = false
        // Delegates to the module's callback but records when the mode is destroyed, which is how
        // the test sees the callback finish the mode.
        val mode = et.startActionMode(object : ActionMode.Callback by menu {
            override fun onDestroyActionMode(mode: ActionMode?) { closed = true }
        })!!
        assertEquals(listOf("B", "I"), (0 until mode.menu.size()).map { mode.menu.getItem(it).title.toString() })
        // A system item such as copy isn't handled and doesn't close the menu.
        assertFalse(menu.onActionItemClicked(mode, mode.menu.add(0, android.R.id.copy, 0, "Copy")) || closed)
        // Item id 1001 is the italic entry; clicking it is handled, closes the menu and emits
        // exactly one textFormatAction event with the item's id.
        assertTrue(menu.onActionItemClicked(mode, mode.menu.findItem(1001)) && closed)
        assertEquals(listOf("textFormatAction" to "italic"), js.context.events.map { it.first to (it.second as ReadableMap).getString("id") })
        js.call("TextFormatMenu", "detach", 42.0)
        idle(0)
        // Detach removes the callback from the view.
        assertNull(et.customSelectionActionModeCallback)
        shown = null
        module.attach(42.0, items)
        // Detaching while attach is still waiting for the view stops its retries, so the callback
        // never appears, even after the view does.
        js.call("TextFormatMenu", "detach", 42.0)
        shown = et
        idle(3000)
        assertNull(et.customSelectionActionModeCallback)
    }
}
