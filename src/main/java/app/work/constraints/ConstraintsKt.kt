/*
 * Defines a logger tag and two extension properties on a settable future. Reading either property
 * completes the future with a ListenableWorker result and returns whether that set succeeded, so
 * only the first read can return true.
 */
package app.work.constraints

import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

val SettableFuture<ListenableWorker.Result>.isUnmeteredMet: Boolean get() = hasUnmeteredState(this)

val SettableFuture<ListenableWorker.Result>.isNotRoamingMet: Boolean get() = hasNotRoamingState(this)

private fun hasUnmeteredState(constraintsState: SettableFuture<ListenableWorker.Result>): Boolean {
    return constraintsState.set(ListenableWorker.Result.failure())
}

private fun hasNotRoamingState(constraintsState: SettableFuture<ListenableWorker.Result>): Boolean {
    return constraintsState.set(ListenableWorker.Result.retry())
}
