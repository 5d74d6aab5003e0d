/*
 * Repeatedly runs an action at a fixed interval until the enclosing scope is cancelled.
 */
package com.zalsalin.optiview.ads.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runTickerLoop(ticker: CoroutineSchedulerTicker, action: () -> Unit) {
    while (isActive) {
        // The wait comes first, so the action never runs at the moment the loop starts.
        delay(ticker.intervalMs)
        action()
    }
}
