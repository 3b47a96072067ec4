/*
 * Defines a logger tag and two extension properties on a settable future. Reading either property
 * completes the future with a failure or a retry result and returns whether that set succeeded, so
 * only the first read can return true.
 */
package app.work.constraints

import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

val SettableFuture<ListenableWorker.Result>.setsFailure: Boolean get() = setFailed(this)

val SettableFuture<ListenableWorker.Result>.setsRetry: Boolean get() = setRetry(this)

private fun setFailed(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.failure())
}

private fun setRetry(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.retry())
}
