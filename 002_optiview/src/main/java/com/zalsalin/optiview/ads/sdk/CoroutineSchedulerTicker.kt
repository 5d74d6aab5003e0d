/*
 * Runs a callback repeatedly in a caller-supplied coroutine scope, keeping at most one loop alive.
 */
package com.zalsalin.optiview.ads.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// const val (not val) so ticker default is inlined as a compile-time constant,
// not a runtime static-final read.
internal const val DEFAULT_TICK_INTERVAL_MS = 250L

internal class CoroutineSchedulerTicker(
    private val scope: CoroutineScope,
    private val intervalMs: Long = DEFAULT_TICK_INTERVAL_MS,
) : SchedulerTicker {
    private var job: Job? = null
    override fun start(onTick: () -> Unit) {
        // Cancels any earlier loop, so calling start again never makes the callback tick twice.
        stop()
        job =
            scope.launch {
                while (true) {
                    // The delay comes before the callback, so with the 250 ms default the first
                    // tick lands 250 ms after start.
                    delay(intervalMs)
                    onTick()
                }
            }
    }

    override fun stop() {
        job?.cancel()
        job = null
    }
}
