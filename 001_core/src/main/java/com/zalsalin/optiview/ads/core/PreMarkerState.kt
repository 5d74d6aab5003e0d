/*
 * Collects break marks from media-time offers, keeping the earliest break whose start is still
 * ahead, and holds one reached break id that consume spends at most once.
 */
package com.zalsalin.optiview.ads.core

/**
 * How far below zero a time difference may be for [PreMarkerState.consume]
 * to still accept the reached mark, in ms.
 */
const val PRE_MARKER_MAX_EARLY_MS: Double = 500.0

class PreMarkerState {

    /** Earliest-starting break offered while its start was still ahead, with its
     *  start in seconds. null when none. */
    var next: Pair<String, Double>? = null
        internal set

    /** Media time in seconds from the latest [offer], null before any offer. */
    var nowSec: Double? = null
        private set

    /** Break id marked by [reached], cleared by [forget] and spent by [consume]. */
    private var reachedBreakId: String? = null

    fun offer(breakId: String, startMs: Double, timeDiffMs: Double) {
        // For example, start 10000 ms with difference -200 ms gives 9.8 s; this is set on every
        // offer, even when no break is kept.
        nowSec = (startMs + timeDiffMs) / 1000.0
        if (timeDiffMs >= 0.0) return                    // target already reached

        val startSec = startMs / 1000.0
        // When next is null the comparison is against Double.MAX_VALUE, so the first upcoming break
        // is kept, and a later break replaces it only with a strictly earlier start.
        if (startSec < (next?.second ?: Double.MAX_VALUE)) {
            next = breakId to startSec
        }
    }

    internal fun reset() {
        next = null
    }

    fun forget() { reachedBreakId = null }

    fun reached(breakId: String) {
        reachedBreakId = breakId
    }

    /** Spend the reached mark exactly once. Returns true when this call
     *  consumed it, false otherwise. */
    internal fun consume(breakId: String, timeDiffMs: Double): Boolean {
        // A failed call, such as one with a difference of -600 ms, leaves the mark in place for a
        // later try.
        if (reachedBreakId != breakId || timeDiffMs < -PRE_MARKER_MAX_EARLY_MS) return false
        reachedBreakId = null
        return true
    }

    fun consumeForTest(breakId: String, timeDiffMs: Double): Boolean =
        consume(breakId, timeDiffMs)

}
