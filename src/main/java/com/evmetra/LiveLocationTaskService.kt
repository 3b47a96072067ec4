/*
 * Starts the headless JS task KimoLiveLocation whenever the service receives an Intent that
 * carries extras. It hands those extras to JavaScript as the task's data, with a 15-second
 * timeout, and lets the task run while the app is in the foreground.
 */
package com.evmetra

import android.content.Intent

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/** Headless JS-задача `KimoLiveLocation`, получающая extras из Intent. */
class LiveLocationTaskService : HeadlessJsTaskService() {

    companion object {
        /** Тайм-аут выполнения задачи, мс. */
        const val TIMEOUT_MS: Long = 15_000L
    }

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        // An Intent without extras returns null, so no task is started.
        val bundle = intent?.extras ?: return null
        return HeadlessJsTaskConfig(
            "KimoLiveLocation",
            Arguments.fromBundle(bundle),
            TIMEOUT_MS,
            // Задача разрешена и тогда, когда приложение на переднем плане.
            true
        )
    }
}
