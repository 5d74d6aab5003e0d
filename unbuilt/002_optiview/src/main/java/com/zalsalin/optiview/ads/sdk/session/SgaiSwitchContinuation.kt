/*
 * Holds the locals and resume point of SessionStarter.switchToSgai while it is suspended. When the
 * awaited call completes, invokeSuspend stores the outcome, marks a resumption and calls
 * switchToSgai again with this object, so the call continues from where it stopped.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.zalsalin.optiview.ads.sdk.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SgaiSwitchContinuation(
    private val starter: SessionStarter,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var generation: Long = 0
    var assetParameters: Map<String, String?>? = null
    /**
     * Receives the Result given to invokeSuspend, still boxed, so switchToSgai can unwrap it when
     * it resumes.
     */
    var result: Any? = null
    var stateFlags: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this call as a resumption.
        stateFlags = stateFlags or Int.MIN_VALUE
        // Re-enter the suspend function with this continuation so it resumes its own state.
        return (starter::switchToSgai as (Any?, Any?, Long, Boolean, Continuation<Any?>) -> Any?)(
            null,
            null,
            0L,
            false,
            this,
        )
    }
}
