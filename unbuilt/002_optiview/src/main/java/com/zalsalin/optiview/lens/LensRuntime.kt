/*
 * Holds swappable hooks for the event sink, the clock, session ID creation, timer creation and a
 * heartbeat ticker, so tests can replace each one.
 */
package com.zalsalin.optiview.lens

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

object LensRuntime {
    var sink: ((LensDestination, LensEvent) -> Unit)? = null
    var now: () -> Long = { System.currentTimeMillis() }
    var sessionIdFactory: () -> String = { UUID.randomUUID().toString() }
    var timerFactory: (name: String, isDaemon: Boolean) -> Timer = { name, isDaemon -> Timer(name, isDaemon) }
    /**
     * Runs tick on a daemon Timer after one interval and then every interval, and returns a lambda
     * that cancels the whole timer; Timer.schedule rejects a zero or negative interval.
     */
    var ticker: (intervalMs: Long, tick: () -> Unit) -> (() -> Unit) = { intervalMs, tick ->
        val timer = timerFactory("lens-heartbeat", true)
        val task = object : TimerTask() {
            override fun run() = tick()
        }
        val interval = intervalMs.coerceAtMost(MAX_TIMER_INTERVAL_MS)
        timer.schedule(task, interval, interval)
        val cancel: () -> Unit = { timer.cancel() }
        cancel
    }

    /**
     * Delegates to Lens so that tests restore its configuration.
     */
    fun resetConfigurationForTesting() {
        Lens.resetConfigurationForTesting()
    }

    // Upper bound for the heartbeat period handed to Timer.schedule.
    private const val MAX_TIMER_INTERVAL_MS = Long.MAX_VALUE shr 1
}
