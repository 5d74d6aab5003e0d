/*
 * Reads Anvato start and end markers from timed metadata cues, records each marker's PTS against a
 * media time, and later answers which media time a break start or end corresponds to. handleCue
 * fills two insertion-ordered maps keyed by PTS, one for starts and one for ends. breakEnd and
 * mediaTimeForPts only read these maps, so they return nothing until cues have been handled.
 * Mapping and matching try both the raw PTS and the PTS divided by 1000. Warnings go to the
 * optional diagnose callback and are limited by flags that clear() resets.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.abs

/**
 * Extract the Anvato payload text from a metadata cue.
 */
fun anvatoPayloadFromCue(cue: TimedMetadataCue): String? {
    // Non-blank text takes priority over binary data.
    val raw = cue.text?.trim()
    if (!raw.isNullOrEmpty()) {
        return raw
    }
    val data = cue.data ?: return null
    // Trailing zero bytes are dropped, and an empty or all-zero array gives null.
    val end = data.indexOfLast { it.toInt() != 0 }
    if (end < 0) {
        return null
    }
    val slice = data.copyOfRange(0, end + 1).toString(Charsets.UTF_8).trim()
    return slice.takeIf { it.isNotEmpty() }
}

/**
 * Tracks Anvato cue start and end markers and maps their PTS values to media time.
 */
@OptiViewInternalApi
class MetadataCueTracker(
    private val diagnose: ((String, String, Map<String, Any?>) -> Unit)? = null,
) {
    private val cueStarts = LinkedHashMap<Double, Double>()
    private val cueEnds = LinkedHashMap<Double, Double>()
    private var offsetWarned = false
    private val rejectedPts = mutableSetOf<Double>()

    private fun resolveCueTime(cue: TimedMetadataCue, pts: Double): Double {
        val ptsOffset = cue.ptsOffset?.takeIf { it.isFinite() }
        if (ptsOffset == null) {
            warnSegmentAnchored(cue, pts)
            return cue.startTime
        }

        val mappedTime = ptsOffset + pts
        val altMappedTime = ptsOffset + (pts / 1000.0)
        val timelineTime = listOf(mappedTime, altMappedTime)
            .firstOrNull { it >= cue.startTime - 0.1 && it <= cue.startTime + 15.0 }
        // The set limits the rejection warning to once per distinct PTS until clear().
        if (timelineTime == null && rejectedPts.add(pts)) {
            diagnose?.invoke(
                "DA-ANVATO-CUE-OFFSET-REJECTED",
                "Anvato cue pts=$pts maps to ${mappedTime}s with ptsOffset $ptsOffset, " +
                    "outside its segment window from ${cue.startTime}s; using the segment start.",
                linkedMapOf(
                    "pts" to pts,
                    "startTime" to cue.startTime,
                    "ptsOffset" to ptsOffset,
                    "mappedTime" to mappedTime,
                ),
            )
        }
        return timelineTime ?: cue.startTime
    }

    private fun warnSegmentAnchored(cue: TimedMetadataCue, pts: Double) {
        if (cue.schemeIdUri != "urn:anvato:es1:052016" || offsetWarned) {
            return
        }
        offsetWarned = true
        diagnose?.invoke(
            "DA-ANVATO-CUE-SEGMENT-ANCHORED",
            "Anvato emsg cue pts=$pts has no ptsOffset; scheduling it at its segment start " +
                "${cue.startTime}s, which can be up to one segment early.",
            linkedMapOf("pts" to pts, "mediaTime" to cue.startTime),
        )
    }

    fun handleCue(cue: TimedMetadataCue): Boolean {
        if (!cue.startTime.isFinite()) {
            return false
        }
        val payload = anvatoPayloadFromCue(cue).takeIf { !it.isNullOrEmpty() } ?: return false
        val parsed = parseAnvatoPayload(payload)
        val isStart = parsed["type"] == "cue"
        val isEnd = parsed["type"] == "cue_end"
        if (!isStart && !isEnd) {
            return false
        }
        val pts = jsToNumber(parsed["pts"])
        if (!pts.isFinite()) {
            return false
        }

        val timelineTime = resolveCueTime(cue, pts)
        if (isStart) {
            // A repeated PTS overwrites the earlier time but keeps its original insertion
            // position.
            cueStarts[pts] = timelineTime
        } else {
            cueEnds[pts] = timelineTime
        }
        return true
    }

    fun breakEnd(startPts: Double, durationSec: Double): BreakEndMatch? {
        if (!startPts.isFinite()) {
            return null
        }
        if (durationSec <= 0.0) {
            return null
        }

        var best: BreakEndMatch? = null
        var bestEndPts = Double.NaN
        var bestDiff = Double.POSITIVE_INFINITY
        for ((endPts, mediaTime) in cueEnds) {
            val rawDelta = endPts - startPts
            for (delta in listOf(rawDelta, rawDelta / 1000.0)) {
                val diff = abs(delta - durationSec)
                // Only deltas between half and double the duration count. With duration 30, a raw
                // delta of 31000 is skipped, but 31 after division matches with diff 1 and is
                // flagged close because it is within 2.
                if (delta < durationSec / 2.0 || delta > durationSec * 2.0) {
                    continue
                }
                // Ties on diff go to the smaller end PTS.
                if (diff < bestDiff || (diff == bestDiff && endPts < bestEndPts)) {
                    bestDiff = diff
                    bestEndPts = endPts
                    best = BreakEndMatch(mediaTime, delta, diff <= 2.0)
                }
            }
        }
        return best
    }

    fun mediaTimeForPts(pts: Double): Double? {
        var bestPts: Double? = null
        var bestDiff = Double.POSITIVE_INFINITY
        for (candidate in cueStarts.keys) {
            val diff = abs(candidate - pts)
            // Only starts within 0.005 of the query match, and ties go to the smaller PTS.
            if (diff > 0.005) {
                continue
            }
            if (diff < bestDiff || (diff == bestDiff && candidate < bestPts!!)) {
                bestDiff = diff
                bestPts = candidate
            }
        }
        return bestPts?.let { cueStarts[it] }
    }

    /**
     * Counts start markers only; end markers are not included.
     */
    val size: Int
        get() = cueStarts.size

    /**
     * Also resets both warning states so that diagnostics can fire again.
     */
    fun clear() {
        cueStarts.clear()
        cueEnds.clear()
        offsetWarned = false
        rejectedPts.clear()
    }
}
