/*
 * Keeps a resume target inside a safe window: the target is pulled back from the end first, then
 * pushed past the start only when the gap is at most half the window, and the result records the
 * bound, the distance moved or why the start move was skipped.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.min

/** Maximum window fraction for intro early-start clamping (half the window). */
const val START_CLAMP_MAX_WINDOW_FRACTION = 0.5

/** Round seconds to millisecond precision. */
private fun roundMs(sec: Double): Double = Math.round(sec * 1000.0) / 1000.0

/** Result of clamping a resolved resume target into the window. */
@OptiViewInternalApi
data class ResumeClamp(
    /** The (possibly clamped) resume target. */
    val target: Double,
    /** Which boundary was touched, or null when the target was already inside. */
    val bound: ResumeClampBound?,
    /** Seconds by which the ORIGINAL target was moved (rounded; 0 when untouched). */
    val shortfallSec: Double,
    /** Set when an intro early-start clamp was skipped instead (behind > half-window); null otherwise. */
    val startClampSkipped: ResumeStartClampSkipped?
)

/**
 * Clamp [target] into `[safeStart(+margin), safeEnd]`. End first, then start.
 *
 * Start-clamp gate: an early-start clamp is only applied for moderate
 * shortfalls (behind ≤ [START_CLAMP_MAX_WINDOW_FRACTION] × [windowSec]);
 * otherwise it is skipped and reported in [ResumeClamp.startClampSkipped].
 * windowSec null fails closed (clamp skipped).
 */
@OptiViewInternalApi
fun resolveResumeClamp(
    target: Double,
    safeStart: Double?,
    safeEnd: Double?,
    windowSec: Double?,
    startMarginSec: Double = 0.0
): ResumeClamp {
    /**
     * Negative margins count as zero.
     */
    val margin = maxOf(0.0, startMarginSec)
    var clamped = target
    var bound: ResumeClampBound? = null
    var shortfall = 0.0
    if (safeEnd != null && clamped > safeEnd) {
        shortfall = roundMs(clamped - safeEnd)
        clamped = safeEnd
        bound = ResumeClampBound.END
    }
    var skipped: ResumeStartClampSkipped? = null
    if (safeStart != null && clamped < safeStart) {
        val behind = roundMs(safeStart - clamped)
        val maxMoved = if (windowSec != null) windowSec * START_CLAMP_MAX_WINDOW_FRACTION else null
        // For example, a 20 s window allows up to 10 s; with safe start 30 and target 22 the gap
        // is 8, so the target moves; a null window never clamps.
        if (maxMoved != null && behind <= maxMoved) {
            // Start plus margin is capped at safeEnd, and this shortfall overwrites any shortfall
            // from the end step.
            val startTarget = if (safeEnd != null) min(safeStart + margin, safeEnd) else safeStart + margin
            shortfall = roundMs(startTarget - clamped)
            clamped = startTarget
            bound = ResumeClampBound.START
        } else {
            // The target stays where it is, and bound and shortfall keep their values from the end
            // step.
            skipped = ResumeStartClampSkipped(behind, windowSec, maxMoved)
        }
    }
    return ResumeClamp(target = clamped, bound = bound, shortfallSec = shortfall, startClampSkipped = skipped)
}
