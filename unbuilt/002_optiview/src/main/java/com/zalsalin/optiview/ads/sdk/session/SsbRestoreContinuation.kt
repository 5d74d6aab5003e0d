/*
 * Carries SsbSwitchController.restore across its suspensions: while it waits, the reason, switch
 * state, previous state, pending event, timeout and restored value stay in these fields. When the
 * awaited step finishes, invokeSuspend saves the outcome, marks a resumption and calls restore
 * again with this object, which reads the fields back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.zalsalin.optiview.ads.sdk.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SsbRestoreContinuation(
    private val controller: SsbSwitchController,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var reason: String? = null
    var state: SsbSwitchState? = null
    var previousState: Any? = null
    var pendingEvent: Any? = null
    var timeoutMs: Long = 0
    var restoredValue: Any? = null
    var result: Any? = null
    var stateFlags: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this call as a resumption.
        stateFlags = stateFlags or Int.MIN_VALUE
        // Re-enter the suspend function with this continuation so it resumes its own state.
        return (controller::restore as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
