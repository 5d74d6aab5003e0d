/*
 * Keeps the suspended state of SessionStarter.switchToSteeredSsai: while it waits, the config,
 * asset parameters, a cached result and the steered-fallback debug flag stay in these fields. On
 * completion, invokeSuspend records the outcome, sets the resume flag and calls
 * switchToSteeredSsai again with this continuation, which reads the fields back and carries on.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.sdk.SessionConfig
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SteeredSsaiSwitchContinuation(
    private val starter: SessionStarter,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var config: SessionConfig? = null
    var assetParameters: Map<String, String?>? = null
    var cachedResult: Any? = null
    var debugFromSteeredFallback: Boolean = false
    var result: Any? = null
    var stateFlags: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this call as a resumption.
        stateFlags = stateFlags or Int.MIN_VALUE
        // Re-enter the suspend function with this continuation so it resumes its own state.
        return (starter::switchToSteeredSsai as (Any?, Any?, Boolean, Continuation<Any?>) -> Any?)(
            null,
            null,
            false,
            this,
        )
    }
}
