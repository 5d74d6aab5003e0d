/*
 * Holds replaceable global hooks: where events go, the clock, session id creation, and a periodic
 * ticker built on java.util.Timer.
 */
package com.zalsalin.optiview.lens

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

object LensRuntime {
    private const val MAX_TIMER_INTERVAL_MS = Long.MAX_VALUE / 2

    var sink: ((LensDestination, LensEvent) -> Unit)? = null
    var now: () -> Long = { System.currentTimeMillis() }
    var sessionIdFactory: () -> String = { UUID.randomUUID().toString() }
    var timerFactory: (String, Boolean) -> Timer = { name, daemon -> Timer(name, daemon) }
    var ticker: (Long, () -> Unit) -> (() -> Unit) = ticker@{ intervalMs, onTick ->
        val timer = timerFactory("lens-heartbeat", true)
        // Caps both delay and period at half of Long.MAX_VALUE so that adding them to the current
        // time stays in range; zero or negative intervals still reach Timer.schedule, which
        // rejects them.
        val timerIntervalMs = intervalMs.coerceAtMost(MAX_TIMER_INTERVAL_MS)
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    onTick()
                }
            },
            timerIntervalMs,
            timerIntervalMs,
        )
        return@ticker { timer.cancel() }
    }

    fun resetConfigurationForTesting() {
        Lens.resetConfigurationForTesting()
    }
}
