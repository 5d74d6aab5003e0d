/*
 * Watches millisecond playhead updates for backward jumps and, one update later, moves retired
 * breaks that now lie ahead back into the tracked map as PENDING. Detection has two phases:
 * rearmOnRewind first records the position from before the rewind, and the next call confirms the
 * playhead is still behind it before re-arming anything. notifyResumeSeek and setContentReloading
 * suppress detection around resume seeks and content reloads. The maps and sets passed in are
 * mutated directly, so the caller's break collections change here.
 */
package com.zalsalin.optiview.ads.core

/**
 * Decides when retired breaks are re-armed after the playhead moves backward.
 *
 * Receives the executor's [retiredBreaks] / [breaks] / [completedBreakIds] /
 * [preloadedBreakIds] by reference, so all mutation made here is visible to
 * the caller.
 */
internal class RewindRearm(
    private val breaks: LinkedHashMap<String, TrackedBreak>,
    private val retiredBreaks: LinkedHashMap<String, Break>,
    private val completedBreakIds: MutableSet<String>,
    private val preloadedBreakIds: MutableSet<String>,
    private val timing: BreakTiming,
) {
    /** Last-observed position, used to detect backward movement. */
    private var lastPosition: Double? = null

    /** Resume-seek target and break end (ms) and whether the suppression is armed. */
    private var seekTargetMs: Double? = null
    private var seekBreakEndMs: Double? = null
    private var seekArmed = false

    /** Position before a detected rewind; the re-arm is evaluated on the next update. */
    private var pendingRearmTime: Double? = null

    /** Whether a content reload is currently in flight. */
    private var contentReloading = false

    /**
     * While active, [rearmOnRewind] only drops any deferred re-arm. Leaving
     * resets [lastPosition] so the detector doesn't compare positions of the
     * new content with the old one.
     */
    public fun setContentReloading(active: Boolean) {
        contentReloading = active
        if (!active) lastPosition = null
        // A rewind that was deferred earlier is discarded both when a reload starts and when it
        // ends.
        pendingRearmTime = null
    }

    /**
     * Arms rewind suppression for a resume seek (seconds): positions between
     * 0 and [breakEndSeconds] are then not read as rewinds. Non-finite
     * inputs are ignored.
     */
    public fun notifyResumeSeek(targetSeconds: Double, breakEndSeconds: Double) {
        if (!targetSeconds.isFinite() || !breakEndSeconds.isFinite()) return
        // Stored in milliseconds to match the units that rearmOnRewind receives.
        seekTargetMs = targetSeconds * 1_000.0
        seekBreakEndMs = breakEndSeconds * 1_000.0
        seekArmed = true
        pendingRearmTime = null
        // Seeding lastPosition with the target means the next update is compared against where the
        // seek lands, not against the playhead before the seek.
        lastPosition = seekTargetMs
    }

    /** Any viewer seek: the resume-seek suppression no longer applies. */
    public fun notifyViewerSeek() {
        seekTargetMs = null
        seekBreakEndMs = null
        seekArmed = false
    }

    /**
     * Feeds a position update in milliseconds. A detected rewind is deferred
     * to the following update, which re-arms retired breaks that lie ahead
     * of the position by moving them back to PENDING.
     */
    @Suppress("CyclomaticComplexMethod")
    public fun rearmOnRewind(currentTime: Double) {
        val previous = lastPosition
        lastPosition = currentTime

        // Once the playhead passes the break end, the resume-seek suppression lifts on its own.
        seekBreakEndMs?.let { end -> if (currentTime > end) notifyViewerSeek() }

        // Suppressed while content is reloading.
        if (contentReloading) {
            // Updates still refresh lastPosition during a reload, but nothing is deferred.
            pendingRearmTime = null
            return
        }

        // Deferred rewind from the previous update.
        pendingRearmTime?.let { deferredFrom ->
            pendingRearmTime = null
            // No longer behind the deferred position: fall through to normal detection.
            if (currentTime >= deferredFrom || (timing.timebase == Timebase.WALLCLOCK && deferredFrom - currentTime <= 2_000.0)) {
                // Example: deferred from 60000, a WALLCLOCK update at 58500 falls within the 2000
                // ms tolerance and does not count as still behind.
                return@let
            }
            notifyViewerSeek()
            // Re-arm retired breaks that now lie ahead of the position.
            if (retiredBreaks.isEmpty()) return
            // Iterates over a snapshot because entries are removed from retiredBreaks inside the
            // loop.
            for ((id, brk) in retiredBreaks.toList()) {
                val tracked = breaks[id]
                if (tracked != null &&
                    (tracked.state == BreakState.PENDING || tracked.state == BreakState.ACTIVE || tracked.state == BreakState.CHAINED)
                ) continue
                // Breaks whose start time BreakTiming cannot resolve stay retired.
                val startMs = timing.getBreakStartTime(brk) ?: continue
                // For MEDIATIME only the start has to lie ahead, while other timebases compare
                // against the start plus the duration converted from seconds.
                val breakEndLikeMs = if (timing.timebase != Timebase.MEDIATIME) {
                    startMs + brk.duration * 1_000.0
                } else {
                    startMs
                }
                // Example: start 45000 with duration 15 s on a non-MEDIATIME timebase gives 60000,
                // so a playhead at 31000 re-arms the break and one at 61000 does not.
                if (currentTime < breakEndLikeMs) {
                    retiredBreaks.remove(id); completedBreakIds.remove(id); preloadedBreakIds.remove(id)
                    // Any existing entry for this id in a state other than PENDING, ACTIVE or
                    // CHAINED is replaced.
                    breaks[id] = TrackedBreak(brk, BreakState.PENDING)
                }
            }
            // A confirmed rewind returns here, so this update runs no fresh detection.
            return
        }

        // Timebase-aware rewind detection; small wallclock steps back are ignored.
        val rewound = previous != null && !(currentTime >= previous)
        val wallclockTickBack =
            previous != null && timing.timebase == Timebase.WALLCLOCK && previous - currentTime <= 2_000.0
        // After a resume seek, positions from 0 up to the break end are treated as the seek
        // settling, not as a viewer rewind.
        val resumeIntoBreak = seekArmed && seekBreakEndMs != null && currentTime >= 0 &&
            currentTime <= seekBreakEndMs!!
        if (!rewound || wallclockTickBack || resumeIntoBreak) {
            // Forward movement while the suppression is armed also lifts it.
            if (!rewound && seekArmed && previous != null && currentTime > previous) notifyViewerSeek()
            return
        }

        // Example: previous 60000 and current 30000 on a non-WALLCLOCK timebase store 60000 for
        // the next update to confirm.
        pendingRearmTime = previous
    }

    /** Clears all re-arm state. */
    public fun reset() {
        // Unlike the re-arm path, this leaves the shared break maps and id sets untouched.
        contentReloading = false
        lastPosition = null
        seekTargetMs = null
        seekBreakEndMs = null
        seekArmed = false
        pendingRearmTime = null
    }
}
