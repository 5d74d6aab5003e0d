/*
 * Tracks how long a slate has been on screen across interruptions by summing closed intervals plus
 * the open one. Completion depends only on the absolute deadline.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.max

class SlateClock(private val deadlineMs: Double) {
    private var accumulatedMs: Double = 0.0
    private var startedAtMs: Double? = null

    val presenting: Boolean get() = startedAtMs != null

    fun presentedMs(nowMs: Double): Double {
        val live = startedAtMs?.let { max(0.0, nowMs - it) } ?: 0.0
        return accumulatedMs + live
    }

    fun remainingMs(nowMs: Double): Double = max(0.0, deadlineMs - nowMs)

    fun complete(nowMs: Double): Boolean = nowMs >= deadlineMs

    fun onPresented(nowMs: Double) {
        // Repeated calls while presenting keep the first start time.
        if (startedAtMs != null) return
        startedAtMs = nowMs
    }

    fun onInterrupted(nowMs: Double) {
        val s = startedAtMs ?: return
        accumulatedMs += max(0.0, nowMs - s)
        startedAtMs = null
    }
}
