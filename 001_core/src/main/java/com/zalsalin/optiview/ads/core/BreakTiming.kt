/*
 * Turns a cue's start into a position on the break timebase and reads the current position on that
 * same timebase, so callers can compare the two. In WALLCLOCK the start is an ISO-8601 instant and
 * the position comes from the player's program-date-time; if none appears, it falls back to the
 * clock after a grace period or after a second of playback. In the other timebases both are media
 * milliseconds, and PTS starts are mapped through the cue tracker when there is one. Diagnostics
 * go through the optional callback once per break id, or once overall for the missing
 * program-date-time, until reset() re-arms them; clearAnvatoDiagnosed() re-arms only the per-break
 * ones.
 */
package com.zalsalin.optiview.ads.core

import java.time.Instant
import kotlin.math.abs
import kotlin.math.floor

/**
 * Interprets a cue `start` against the current timebase: it supplies the content position,
 * the break start time, the one-shot "no program-date-time" diagnostic and the Anvato cue
 * diagnostics.
 */
internal class BreakTiming(
    private val player: PlayerAdapter,
    private val clock: Clock,
    private val cueTracker: MetadataCueTracker?,
    private val diagnose: ((code: String, message: String, detail: JsonMap?) -> Unit)?,
    pdtGraceSeconds: Double,
) {
    /** Current timebase; starts as WALLCLOCK. */
    var timebase: Timebase = Timebase.WALLCLOCK

    /**
     * A negative grace becomes zero, which lets the clock fallback take over on the very first
     * currentTime read.
     */
    private val graceSeconds = pdtGraceSeconds.coerceAtLeast(0.0)
    private val graceMs = graceSeconds * 1000.0
    /**
     * Once the player has been seen at a position above zero for this many milliseconds, the clock
     * fallback no longer waits out the grace period.
     */
    private val pdtTimeoutMs = 1000.0

    /**
     * The next four fields hold the program-date-time detection state that currentTime builds
     * up and reset() clears.
     */
    private var missingPdtReported = false
    private var programDateTimeSeen = false
    private var firstSeenMs: Long? = null
    private var firstPlayingMs: Long? = null

    /**
     * Each set holds the break ids whose diagnostic has already been sent, so repeated polling
     * does not resend it.
     */
    private val pendingLoggedIds = mutableSetOf<String>()
    private val matchedLoggedIds = mutableSetOf<String>()
    private val endLoggedIds = mutableSetOf<String>()

    /**
     * The break's start time on the shared content timeline in milliseconds, or null when it
     * cannot be computed yet. In the PTS timebase with a cue tracker, the start is resolved
     * through the Anvato metadata cues.
     */
    fun getBreakStartTime(breakInfo: Break): Double? {
        if (breakInfo.start is EventTrigger) return null // event cues fire on demand, never time-matched
        if (timebase == Timebase.WALLCLOCK) {
            // A WALLCLOCK start that is not a String, or that Instant.parse rejects, yields null
            // rather than an exception.
            val str = breakInfo.start as? String ?: return null
            return try {
                Instant.parse(str).toEpochMilli().toDouble()
            } catch (e: Exception) {
                null
            }
        }
        // Any other timebase needs a numeric start in seconds; a String start here gives null.
        val seconds = (breakInfo.start as? Number)?.toDouble() ?: return null
        if (cueTracker != null && timebase == Timebase.PTS) {
            return resolveAnvatoCue(breakInfo, seconds)
        }
        // Without a cue tracker, or outside PTS, the seconds are taken as media time directly: a
        // start of 12.5 gives 12500.0.
        return seconds * 1000.0
    }

    /**
     * Resolves a PTS cue start to the media time (in milliseconds) at which the cue tracker saw
     * the Anvato cue play. If the cue has not been seen yet the break stays pending.
     */
    private fun resolveAnvatoCue(breakInfo: Break, pts: Double): Double? {
        // A null media time means the tracker has not yet seen a cue with this PTS.
        val mediaTime = cueTracker!!.mediaTimeForPts(pts)
        if (mediaTime == null) {
            // add() returns false for an id already in the set, so the pending notice goes out
            // once per break until the sets are cleared.
            if (pendingLoggedIds.add(breakInfo.id)) {
                diagnose?.invoke(
                    "DA-ANVATO-CUE-PENDING",
                    "No Anvato cue observed for break \"${breakInfo.id}\" (pts ${jsNumberToString(pts)}); " +
                        "break stays pending.",
                    mapOf("breakId" to breakInfo.id, "pts" to pts),
                )
            }
            return null
        }
        if (matchedLoggedIds.add(breakInfo.id)) {
            diagnose?.invoke(
                "DA-ANVATO-CUE-MATCHED",
                "Anvato cue matched for break \"${breakInfo.id}\": pts ${jsNumberToString(pts)} " +
                    "plays at media time ${jsNumberToString(mediaTime)}s.",
                mapOf("breakId" to breakInfo.id, "pts" to pts, "mediaTime" to mediaTime),
            )
        }
        // The tracker reports seconds, so a cue seen at 42.0s yields 42000.0, on the same scale as
        // currentTime in PTS.
        return mediaTime * 1000.0
    }

    private fun reportMissingPdt(playbackStarted: Boolean) {
        // The diagnostic is sent once until reset() clears the flag.
        if (missingPdtReported) return
        missingPdtReported = true
        // The cause names whichever condition in currentTime triggered the fallback; playback
        // taking over wins when both hold.
        val cause = if (playbackStarted) {
            "content is playing and exposes none"
        } else {
            "none appeared within ${jsNumberToString(graceSeconds)}s"
        }
        diagnose?.invoke(
            "DA-PDT-MISSING",
            "No EXT-X-PROGRAM-DATE-TIME available ($cause); wallclock-timebase breaks are matched " +
                "against the system clock instead of the stream position.",
            mapOf("graceSeconds" to graceSeconds, "playbackStarted" to playbackStarted),
        )
    }

    /**
     * The current position, or null when it cannot be read yet. Unlike currentTime this
     * never falls back to the system clock and never reports a missing program-date-time.
     */
    fun peekPosition(): Double? {
        // It reads the same sources as currentTime but leaves the detection state untouched,
        // so calling it has no side effects.
        if (timebase != Timebase.WALLCLOCK) return player.currentTime * 1000.0
        return player.programDateTime?.toDouble()
    }

    /**
     * The id of the first PENDING break whose numeric start is within 0.005 of [pts], or null
     * when there is none.
     */
    fun pendingBreakMatchingPts(pts: Double, breaks: Collection<TrackedBreak>): String? =
        breaks.firstOrNull { tb ->
            val startPts = (tb.breakInfo.start as? Number)?.toDouble()
            // The tolerance absorbs rounding between the cue's PTS and the break's start: a start
            // of 10.003 matches a pts of 10.0, but 10.006 does not.
            tb.state == BreakState.PENDING && startPts != null && abs(startPts - pts) <= PTS_MATCH_TOLERANCE_SECONDS
        }?.breakInfo?.id

    /** The current content time (ms) along the break timebase, or null when it cannot be read yet. */
    val currentTime: Double? get() {
        if (timebase != Timebase.WALLCLOCK) return player.currentTime * 1000.0 // media-relative break

        val programDateTime = player.programDateTime
        if (programDateTime != null) {
            // Once this is set, later gaps in the program-date-time return null instead of
            // switching to the clock.
            programDateTimeSeen = true
            return programDateTime.toDouble()
        }

        // A stream that has exposed a program-date-time never falls back to the system clock.
        if (programDateTimeSeen) return null

        val now = clock.now()
        // The grace period counts from the first call that finds no program-date-time, not from
        // construction.
        if (firstSeenMs == null) firstSeenMs = now
        // Only the first reading above zero is recorded; later calls leave the timestamp as it is.
        if (firstPlayingMs == null && player.currentTime > 0) firstPlayingMs = now

        // Example: with a 5s grace, a first call at 0ms and playback first seen at 2000ms, a call
        // at 3000ms falls back as started playback; with no playback it would wait until 5000ms.
        val playbackStarted = firstPlayingMs?.let { (now - it) >= pdtTimeoutMs } == true
        val graceExpired = firstSeenMs?.let { (now - it) >= graceMs } == true
        if (playbackStarted || graceExpired) {
            reportMissingPdt(playbackStarted)
            // The fallback returns epoch milliseconds, the same scale as a parsed WALLCLOCK break
            // start.
            return now.toDouble()
        }

        // Still within both windows: the position is unknown, so breaks cannot be matched yet.
        return null
    }

    // ==== Anvato cue-end matching =================================================================

    /** Diagnose an Anvato cue_end once per break: see [MetadataCueTracker.breakEnd]. */
    fun diagnoseAnvatoBreakEnd(breakInfo: Break) {
        val pts = (breakInfo.start as? Number)?.toDouble()
        // A break already in the end set skips the tracker; a non-numeric start returns before the
        // tracker is asked.
        val match = if (pts != null && endLoggedIds.contains(breakInfo.id)) {
            null
        } else {
            cueTracker?.breakEnd(pts ?: return, breakInfo.duration)
        }
        // No match from the tracker leaves the id out of the set, so a later call can still report
        // it.
        if (match == null) return
        // The id is recorded whether the match is accepted or rejected, so each break gets only
        // one end diagnostic.
        endLoggedIds.add(breakInfo.id)
        val detail = mapOf(
            "breakId" to breakInfo.id,
            "mediaTime" to match.mediaTime,
            "lengthSec" to match.lengthSec,
            "durationSec" to breakInfo.duration,
        )
        if (match.accepted) {
            diagnose?.invoke(
                "DA-ANVATO-CUE-END-MATCHED",
                "Anvato cue_end matched for break \"${breakInfo.id}\": the stream ends it at " +
                    "media time ${jsNumberToString(match.mediaTime)}s " +
                    "(${jsNumberToString(match.lengthSec)}s on the stream clock).",
                detail,
            )
        } else {
            diagnose?.invoke(
                "DA-ANVATO-CUE-END-REJECTED",
                "Anvato cue_end for break \"${breakInfo.id}\" signals " +
                    "${jsNumberToString(match.lengthSec)}s, not the ${jsNumberToString(breakInfo.duration)}s " +
                    "duration; it is ignored.",
                detail,
            )
        }
    }

    /** Clear the program-date-time detection state and the once-per-break Anvato diagnostics. */
    fun reset() {
        // Clears everything, so the grace and playback timers start again at the next
        // currentTime read.
        missingPdtReported = false
        programDateTimeSeen = false
        firstSeenMs = null
        firstPlayingMs = null
        pendingLoggedIds.clear()
        matchedLoggedIds.clear()
        endLoggedIds.clear()
    }

    /** Re-arm the once-per-break Anvato cue diagnostics. */
    internal fun clearAnvatoDiagnosed() {
        // Leaves the program-date-time state alone and re-arms only the per-break diagnostics.
        pendingLoggedIds.clear()
        matchedLoggedIds.clear()
        endLoggedIds.clear()
    }
}

/** JavaScript's Math.round: round half up toward positive infinity. */
fun jsRound(x: Double): Int = floor(x + 0.5).toInt()

/**
 * Format a number for diagnostic messages: whole numbers render without a decimal point,
 * everything else uses Double.toString.
 */
fun jsNumberToString(x: Double): String {
    val lng = x.toLong()
    // Whole values that fit in a Long print without ".0" (3.0 as "3"); fractions, NaN, infinities
    // and values beyond Long range use Double.toString.
    return if (x.isFinite() && x == kotlin.math.floor(x) && lng.toDouble() == x) lng.toString() else x.toString()
}
