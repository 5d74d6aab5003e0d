/*
 * Timer block for the session start deadline: it waits, clears the stored job handle, and then
 * runs one scheduler tick if the session is still active.
 */
package com.zalsalin.optiview.ads.sdk.session

import kotlinx.coroutines.CoroutineScope

internal class StartDeadlineLambda(
    private val delaySeconds: Double,
    private val starter: SessionStarter,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val delayMs = kotlin.math.ceil(delaySeconds * 1_000).toLong().coerceAtLeast(1L)
        kotlinx.coroutines.delay(delayMs)
        // This is cleared before the tick, so a new deadline job that onSchedulerTick stores is
        // not wiped out afterwards.
        starter.state.startDeadlineJob = null
        if (starter.state.sessionActive) starter.onSchedulerTick() else Unit
    }
}
