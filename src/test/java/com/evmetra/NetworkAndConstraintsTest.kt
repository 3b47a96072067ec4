/*
 * Checks that React Native's OkHttp clients are built with an HTTP cache under the app's cache
 * folder, and that the constraint-tracking helpers complete a worker future at most once.
 */
package com.evmetra

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import app.work.constraints.TAG
import app.work.constraints.setsRetry
import app.work.constraints.setsFailure
import com.facebook.react.modules.network.OkHttpClientProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkAndConstraintsTest {

    @Test
    fun reactNativeGetsTheFactoryClientWithCacheInCacheFolder() {
        val cacheDir = RuntimeEnvironment.getApplication().cacheDir.canonicalFile
        for (client in listOf(OkHttpClientProvider.getOkHttpClient(), OkHttpClientProvider.createClient())) {
            // Both sides are canonicalised before comparing; the cache folder sits one level below
            // cacheDir.
            assertEquals(cacheDir, client.cache!!.directory.canonicalFile.parentFile)
        }
    }

    @Test
    fun onlyTheFirstConstraintReadCompletesTheFuture() {
        val f = SettableFuture.create<ListenableWorker.Result>()
        // Reading setsFailure on a fresh future completes it with failure and yields true.
        assertTrue(f.setsFailure)
        assertEquals(ListenableWorker.Result.failure(), f.get())
        // Once the future is done, reading either property no longer changes it, and both yield
        // false.
        assertFalse(f.setsFailure || f.setsRetry)
        val g = SettableFuture.create<ListenableWorker.Result>()
        assertTrue(g.setsRetry)
        assertEquals(ListenableWorker.Result.retry(), g.get())
        assertEquals("WM-ConstraintTrkngWrkr", TAG)
    }
}
