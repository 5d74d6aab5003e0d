/*
 * Decides, one position sample at a time, whether plain playback has carried the playhead across a
 * break start, and builds that break's start context. sampleArrival must run for each sample
 * before crossedStart, because it sets the previous starts, playbackFrom and observedPosition that
 * crossedStart reads. expectSeek and noteViewerSeek set flags that the next sampleArrival reads
 * and clears. playbackResume stores a crossing context in playbackContext, and startContext takes
 * it out once for the matching break.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.abs

internal fun SnapbackGuard.markPlayed(id: String) {
    playedIds.add(id)
}

/** Records an internal seek to [target]; it is expected to land within 2 s of [now]. */
internal fun SnapbackGuard.expectSeek(target: Double, now: Long, resume: Boolean = false) {
    // The stale position is kept only for resume seeks: the last observed position, or
    // lastPosition when nothing has been observed yet.
    resumeSeekPending = resume
    resumeStalePosition = if (resume) observedPosition ?: lastPosition else null
    internalTarget = target
    internalDeadline = now + INTERNAL_TIMEOUT_MS
    lastPosition = target
}

internal fun SnapbackGuard.noteViewerSeek() {
    viewerSeeking = true
}

/**
 * Whether plain playback moved from before [start] to at or past it, with the break's
 * start unchanged since the previous sample.
 */
internal fun SnapbackGuard.crossedStart(start: Double, id: String): Boolean {
    // With no playbackFrom, nothing counts as a crossing. That is the case on the first sample and
    // after any seek or internal sample.
    val from = playbackFrom ?: return false
    // Example: start 30, previous position 29.5, observed 30.2, and the start was 30 in the
    // previous sample as well. This returns true; if the start had moved between samples it
    // returns false.
    return previousStarts[id] == start && from < start && observedPosition?.let { it >= start } == true
}

/** Records a position sample at [now], updating the break starts and the seek arrival. */
internal fun SnapbackGuard.sampleArrival(position: Double, breaks: List<Break>, now: Long, internal: Boolean) {
    // The starts are shifted before they are recomputed, so previousStarts always holds the starts
    // as they were one sample earlier.
    previousStarts = sampledStarts
    // Breaks whose start is not a Number are left out of the map, so crossedStart never matches
    // them.
    sampledStarts = breaks.mapNotNull { brk -> (brk.start as? Number)?.let { brk.id to it.toDouble() } }.toMap()
    // The previous position is kept as a crossing origin only when the move was ordinary playback.
    playbackFrom = if (pendingSeek == null && !viewerSeeking && !internal) observedPosition else null
    val elapsedSec = (now - observedAt).coerceAtLeast(0L) / 1000.0
    // A jump larger than the elapsed time plus 2 s counts as a seek.
    val jumped = observedPosition?.let { abs(position - it) > elapsedSec + 2.0 } == true
    // Internal samples never record an arrival. Otherwise a pending seek target takes priority;
    // failing that, the position is used when the viewer seeked or the position jumped. Example:
    // after 1000 ms a move from 10 to 14 exceeds 3 s, so 14 is recorded.
    seekArrival = if (internal) null else pendingSeek ?: position.takeIf { viewerSeeking || jumped }
    // Both seek flags last for one sample only.
    pendingSeek = null
    viewerSeeking = false
    observedPosition = position
    observedAt = now
}

internal fun SnapbackGuard.playbackResume(brk: Break, target: Double, from: Double): Double? {
    // brk.start must be a Number here, or the cast fails.
    val start = (brk.start as Number).toDouble()
    val context = if (pendingSeek == null && crossedStart(start, brk.id)) {
        playbackCrossingContext(brk, target, selectFormat(brk), seekArrival)
    } else {
        null
    }
    if (context != null) {
        playbackContext = brk.id to context
    }
    // This falls back to resumePosition when no crossing was found or the context carries no
    // snapback.
    return context?.snapback?.resumePosition ?: resumePosition(selectFormat(brk), from, start, target)
}

/** Takes the stored crossing context if it belongs to [request]'s break, else builds a default one. */
internal fun SnapbackGuard.startContext(request: SnapbackRequest, duration: Double): BreakStartContext {
    val pending = playbackContext
    // The stored context is cleared on every call, so it is used at most once. A context that
    // belongs to another break is discarded.
    playbackContext = null
    if (pending != null && pending.first == request.breakId) {
        return pending.second
    }
    // The default context has offset 0 and always snaps back to the request's resume position.
    return BreakStartContext(false, 0.0, duration, SnapbackContext(request.resumePosition))
}

/**
 * Start context for a break entered by playback at [position]. SINGLE, LSHAPE_AD and
 * unformatted breaks snap back to [seekLanding] (or the break start) when playback is
 * more than 5 s into the break or arrived by a seek.
 */
internal fun playbackCrossingContext(
    brk: Break,
    position: Double,
    format: BreakFormat?,
    seekLanding: Double? = null,
): BreakStartContext {
    val start = (brk.start as Number).toDouble()
    val offset = position - start
    // Example: start 100, position 107, SINGLE: the offset of 7 exceeds 5, so it snaps back to
    // 100. At position 103 with no seek landing there is no snapback. DOUBLE and OVERLAY never
    // snap back.
    val snapback = if ((format == null || format == BreakFormat.SINGLE || format == BreakFormat.LSHAPE_AD) &&
        (offset > 5.0 || seekLanding != null)
    ) {
        SnapbackContext(seekLanding ?: start)
    } else {
        null
    }
    return BreakStartContext(false, offset, brk.duration, snapback)
}

/**
 * Runs the per-sample playback crossing step for [check]: among the pending breaks whose
 * start playback has crossed, all but the farthest are skipped and the farthest one begins
 * playing. Returns the sample from that playback, or [sample] unchanged.
 */
internal fun playbackCrossingSample(
    sample: SnapbackSample,
    check: PlaybackCrossingCheck,
    skip: (TrackedBreak) -> Unit,
    correct: (SnapbackRequest) -> Unit,
): SnapbackSample {
    val eligibility = check.eligibility
    // Crossings are detected only on the MEDIATIME timebase, once eligibility has started and is
    // neither held nor active, and only while the sample is neither waiting nor has a ready value.
    val crossed = if (check.timebase == Timebase.MEDIATIME && eligibility.started && !eligibility.held &&
        !eligibility.active && !sample.waiting && sample.ready == null
    ) {
        check.breaks
            .filter { tb ->
                tb.state == BreakState.PENDING &&
                    (tb.breakInfo.start as? Number)
                        ?.let { check.guard.crossedStart(it.toDouble(), tb.breakInfo.id) } == true
            }
            .sortedWith(compareBy<TrackedBreak> { (it.breakInfo.start as Number).toDouble() }.thenBy { it.breakInfo.id })
    } else {
        emptyList()
    }
    val arriving = crossed.lastOrNull()
    if (arriving != null) {
        // Earlier crossings in the same tick are skipped; only the farthest one plays.
        crossed.dropLast(1).forEach(skip)
        // The earlier crossings have already been skipped even when this break is blocked; in that
        // case the unchanged sample is returned.
        val blocked = check.guard.blocksTuneIn(arriving.breakInfo, check.timebase) ||
            !check.guard.canPlay(arriving.breakInfo)
        val crossingSample = if (blocked) null else {
            check.guard.beginPlayback(arriving.breakInfo, check.position, correct)
        }
        if (crossingSample != null) {
            return crossingSample
        }
    }
    return sample
}
