/*
 * Plays the app's JavaScript side, as the start and the tests need it. It builds the native
 * modules from MainApplication's React host packages on a React context whose current activity is
 * the given one, calls their methods with JS values and a Promise, waits on the main looper and the
 * modules' own threads until a call settles, and records every event the modules emit.
 */
package com.evmetra.host

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A React context whose JS modules record what native code sends to JavaScript. */
class RecordingReactContext(base: Context) : BridgeReactContext(base) {
    /** Every event emitted through RCTDeviceEventEmitter: name and data. */
    val events = mutableListOf<Pair<String, Any?>>()

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        answering(jsInterface) { name, args ->
            if (name == "emit") synchronized(events) { events += (args[0] as String) to args.getOrNull(1) }
            null
        }
}

/** What a promise settled with: a value, or a rejection's code and message. */
class Settled {
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    val promise: Promise = answering(Promise::class.java) { name, given ->
        if (name == "resolve") {
            value = given.getOrNull(0)
        } else {
            // reject(message) alone, or reject(code, message or throwable, ...).
            val error = given.filterIsInstance<Throwable>().firstOrNull()
            if (given.size == 1 && given[0] is String) {
                message = given[0] as String
            } else {
                code = given[0] as? String
                message = given.drop(1).filterIsInstance<String>().firstOrNull() ?: error?.message
            }
        }
        done = true
        null
    }

    override fun toString() = if (!done) "pending" else if (code != null || message != null) "reject $code $message" else "resolve ${json(value)}"
}

class JsSide(activity: Activity?) {
    val app = RuntimeEnvironment.getApplication()
    val context = RecordingReactContext(app)
    private val packages: List<ReactPackage>

    /** The modules the packages create up front, by JS name. */
    val modules: Map<String, NativeModule>

    init {
        forgetFileProviderRoots()
        activity?.let { context.onHostResume(it) }
        val host = (app as ReactApplication).reactNativeHost
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        packages = getPackages.invoke(host) as List<ReactPackage>
        // React Native asks a BaseReactPackage for its modules one at a time, when JS first uses them.
        modules = packages.filter { it !is BaseReactPackage }
            .flatMap { it.createNativeModules(context) }
            .associateBy { it.name }
    }

    fun module(name: String): NativeModule = modules[name]
        ?: packages.filterIsInstance<BaseReactPackage>().firstNotNullOfOrNull { it.getModule(name, context) }
        ?: throw IllegalArgumentException("no native module $name")

    /** Calls [module].[method] with JS [args] (JSON values, a Promise added where taken) and waits. */
    fun call(module: String, method: String, vararg args: Any?): Settled {
        val target = module(module)
        val settled = Settled()
        val m = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val given = args.iterator()
        val values = m.parameterTypes.map { type ->
            if (type == Promise::class.java) settled.promise else fromJs(given.next(), type)
        }
        m.invoke(target, *values.toTypedArray())
        if (Promise::class.java in m.parameterTypes) await { settled.done } else settled.done = true
        return settled
    }

    /** Runs the main looper, with its clock, until [done] or the timeout passes. */
    fun await(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (!done() && System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
        looper.idle()
    }

    private fun fromJs(value: Any?, type: Class<*>): Any? = when {
        value == null || value == JSONObject.NULL -> null
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
        type == ReadableArray::class.java || type == ReadableMap::class.java -> bridge(value)
        else -> value
    }

    /** JSON arrays and objects, nested ones too, as the bridge hands them over. */
    private fun bridge(value: Any?): Any? = when (value) {
        is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { bridge(value.get(it)) })
        // JavaOnlyMap.from hands its map to the key-value constructor whole: give of() the pairs.
        is JSONObject -> JavaOnlyMap.of(*value.keys().asSequence().flatMap { sequenceOf(it, bridge(value.get(it))) }.toList().toTypedArray())
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * FileProvider keeps each authority's folders for the whole process, while Robolectric gives every
 * test application a data folder of its own: forget them, as a new process would.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** An object of the interface [type] whose methods [answer] by name; a null answer gives the return type's zero. */
fun <T> answering(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        val given = args ?: emptyArray()
        when (method.name) {
            "toString" -> "Answering${type.simpleName}"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === given[0]
            else -> answer(method.name, given) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        }
    })

/** A native value (bridge maps and arrays included) as JSON text. */
fun json(value: Any?): String = when (val wrapped = JSONObject.wrap(plainNative(value))) {
    is String -> JSONObject.quote(wrapped)
    else -> wrapped.toString()
}

private fun plainNative(value: Any?): Any? = when (value) {
    is ReadableMap -> plainNative(value.toHashMap())
    is ReadableArray -> plainNative(value.toArrayList())
    is Map<*, *> -> value.mapValues { plainNative(it.value) }
    is List<*> -> value.map { plainNative(it) }
    else -> value
}
