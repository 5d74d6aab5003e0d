/*
 * Turns a break manifest into a sorted list of scheduled-break rows. Each break's event picks its
 * position (pre, mid or post), and breaks are then dropped if excluded or rejected by canPlay.
 * Mid-rolls get a start in seconds (PTS values mapped through mapPts, media time used as-is) or,
 * under a wallclock timebase, a normalized timestamp string. The private helper reformats ISO-8601
 * instant strings with exactly three fractional digits and yields null for non-strings or
 * unparsable text. The sort later parses those strings back to epoch millis to order wallclock
 * mid-rolls.
 */
package com.zalsalin.optiview.ads.core

import java.time.Instant
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException

private fun formatInstantString(v: Any?): String? =
    try {
        val s = v as? String ?: return null
        DateTimeFormatterBuilder()
            .appendInstant(3)
            .toFormatter()
            .format(Instant.parse(s))
    } catch (_: DateTimeParseException) {
        null
    }

/**
 * Derives position-grouped marker rows from a manifest. Pure function, so
 * trackers can call it on every update / dismissal without re-implementing
 * eligibility rules. Output order: pre → mid (earliest start first) → post;
 * ties fall through to the break id so output remains deterministic across runs.
 *
 * The filters applied here:
 *   - event=start → pre-roll
 *   - event=end → post-roll
 *   - event absent/null → mid-roll
 *   - any other event is dropped
 *   - excluded ids and breaks rejected by [canPlay] are dropped
 *   - played ids are flagged as played
 */
fun buildScheduledBreaks(
    manifest: BreakManifest?,
    canPlay: (Break) -> Boolean = { breakPlanEmptyReason(buildSeqBreak(it), EffectiveInsertionMode.OVERLAY) == null },
    mapPts: (Double) -> Double = { it },
    played: Set<String> = emptySet(),
    excluded: Set<String> = emptySet(),
): List<ScheduledBreak> {
    if (manifest == null) return emptyList()

    val out = manifest.breaks.mapNotNull { brk ->
        // The optional `event` decides position; an absent/null event is a
        // mid-roll. Any other value is dropped.
        val position: ScheduledBreakPosition? = when {
            brk.getBreakEvent() == BreakEvent.START.value -> ScheduledBreakPosition.PRE
            brk.getBreakEvent() == BreakEvent.END.value -> ScheduledBreakPosition.POST
            brk.getBreakEvent() == null -> ScheduledBreakPosition.MID
            else -> null
        }
        if (position == null) return@mapNotNull null
        if (brk.id in excluded) return@mapNotNull null
        // canPlay runs last, so its cost is only paid for breaks that already passed the position
        // and exclusion checks.
        if (!canPlay(brk)) return@mapNotNull null

        val timebase = manifest.timebase
        // A non-numeric start becomes null, so a PTS or media-time mid-roll with a string start
        // ends up with no startSec.
        val startSecRaw = (brk.start as? Number)?.toDouble()

        // Pre-rolls always start at 0 and post-rolls never get a start second; a mid-roll under
        // any other timebase gets null here and carries its start in startDate instead.
        val startSec = when (position) {
            ScheduledBreakPosition.PRE -> 0.0
            ScheduledBreakPosition.MID ->
                when (timebase) {
                    Timebase.PTS -> startSecRaw?.let(mapPts)
                    Timebase.MEDIATIME -> startSecRaw
                    else -> null
                }
            ScheduledBreakPosition.POST -> null
        }

        val startDate = if (position == ScheduledBreakPosition.MID && manifest.timebase == Timebase.WALLCLOCK) {
            formatInstantString(brk.start)
        } else {
            null
        }

        ScheduledBreak(
            id = brk.id,
            position = position,
            startSec = startSec,
            startDate = startDate,
            durationSec = brk.duration,
            played = brk.id in played,
        )
    }

    // Grouping follows the position enum's declaration order.
    val byPosition = compareBy<ScheduledBreak> { it.position.ordinal }
    val byPositionThenStart = byPosition.thenComparator { a, b ->
        // Tie-break mid-rolls by their start seconds, or by the wallclock start in epoch millis.
        val sa = if (a.position == ScheduledBreakPosition.MID) {
            // A mid-roll with neither start value sorts as 0, ahead of any mid-roll with a
            // positive start; pre- and post-rolls compare equal here, so only position and id
            // order them.
            a.startSec ?: a.startDate?.let { Instant.parse(it).toEpochMilli().toDouble() } ?: 0.0
        } else {
            0.0
        }
        val sb = if (b.position == ScheduledBreakPosition.MID) {
            b.startSec ?: b.startDate?.let { Instant.parse(it).toEpochMilli().toDouble() } ?: 0.0
        } else {
            0.0
        }
        compareValues(sa, sb)
    }
    // The last tie-break is the id, so two mid-rolls both at 30.0 s order as "a" before "b".
    return out
        .sortedWith(byPositionThenStart.thenBy { it.id })
}
