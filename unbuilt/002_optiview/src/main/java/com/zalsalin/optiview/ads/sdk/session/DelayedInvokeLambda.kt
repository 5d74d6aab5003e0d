/*
 * Suspends for a fixed number of milliseconds and then runs the callback once.
 */
package com.zalsalin.optiview.ads.sdk.session

import kotlinx.coroutines.CoroutineScope

internal class DelayedInvokeLambda(
    private val delayMs: Long,
    private val callback: () -> Unit,
) : suspend CoroutineScope.() -> Unit {
    /**
     * A delayMs above Int.MAX_VALUE wraps when it is narrowed; if the result is zero or negative,
     * delay returns at once.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The captured delay is held as an Int.
        kotlinx.coroutines.delay(delayMs.toInt().toLong())
        callback()
    }
}
