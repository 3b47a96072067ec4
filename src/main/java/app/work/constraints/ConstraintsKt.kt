/*
 * Defines a logger tag and two extension properties on a settable future. Reading either property
 * completes the future with a value from a c_2.a_2 factory and returns whether that set succeeded,
 * so only the first read can return true.
 */
package app.work.constraints

import androidx.work.c_2
import androidx.work.impl.utils.futures.SettableFuture
import logging.Logger

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

val SettableFuture<c_2.a_2>.isUnmeteredMet: Boolean get() = hasUnmeteredState(this)

val SettableFuture<c_2.a_2>.isNotRoamingMet: Boolean get() = hasNotRoamingState(this)

private fun hasUnmeteredState(constraintsState: SettableFuture<c_2.a_2>): Boolean {
    return constraintsState.set(c_2.a_2.a())
}

private fun hasNotRoamingState(constraintsState: SettableFuture<c_2.a_2>): Boolean {
    return constraintsState.set(c_2.a_2.b())
}
