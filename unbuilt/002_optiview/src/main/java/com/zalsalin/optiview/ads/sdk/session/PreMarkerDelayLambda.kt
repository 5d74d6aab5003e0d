/*
 * Waits for the pre-marker timeout, scaled by the trigger's effective rate, and then fires the
 * callback.
 */
package com.zalsalin.optiview.ads.sdk.session

import kotlinx.coroutines.CoroutineScope

internal class PreMarkerDelayLambda(
    private val timeoutSeconds: Double,
    private val trigger: PreMarkerTrigger,
    private val callback: () -> Unit,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Seconds are divided by the rate, turned into milliseconds, truncated and kept at 1 or
        // more: 3.0 s at rate 2.0 gives 1500 ms.
        val delayMs = ((timeoutSeconds / trigger.effectiveRate()) * 1_000.0)
            .toLong()
            .coerceAtLeast(1L)
        kotlinx.coroutines.delay(delayMs)
        callback()
    }
}
