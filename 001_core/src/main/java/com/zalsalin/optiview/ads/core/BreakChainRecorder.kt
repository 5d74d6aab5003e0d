/*
 * Accumulates break and switch entries for the current run in lists that emitReport hands to
 * onReport and then replaces with fresh ones, so an emitted report keeps its own lists. Callers
 * report each break start, each announced successor change, each break end and each measured
 * transition; an unchained start or an explicit flush closes the run without a content-resume
 * time. All times come from the injected clock in milliseconds.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Records one [BreakChainReport] per run of back-to-back ad breaks. A break begun
 * without being chained first flushes the previous run; a run is reported when the
 * transition out of break is measured after a break of the run ended, or when it is
 * flushed. Not thread-safe.
 */
@OptiViewInternalApi
class BreakChainRecorder(
    private val clock: Clock = systemClock,
    private val onReport: (BreakChainReport) -> Unit,
) {
    /**
     * These are vars because emitReport swaps in new lists instead of clearing the ones given to
     * the report.
     */
    private var breaks: ArrayList<ChainBreakEntry> = ArrayList()
    private var switches: ArrayList<ChainSwitchEntry> = ArrayList()

    /** The latest announced successor id. */
    private var knownSuccessorId: String? = null

    /** Successor ids announced as changed during the run; a chained break among them is deliberate. */
    private val seenSuccessorIds: LinkedHashSet<String> = LinkedHashSet()

    /** Set once a break of the run ended; the next out-of-break transition then emits the report. */
    private var reportPending = false

    /** Records a break as begun. A break that isn't chained first flushes the previous run. */
    fun breakBegan(breakInfo: Break, chained: Boolean, knownSuccessorId: String?) {
        if (!chained) flush()
        // Only string and number start values are kept.
        val startAt = when (val s = breakInfo.start) { is String, is Number -> s; else -> null }
        // announcedDuringChain is true only for a chained break whose id was announced through
        // successorChanged earlier in this run.
        breaks.add(
            ChainBreakEntry(
                id = breakInfo.id,
                scheduledStart = startAt,
                plannedDurationSec = breakInfo.duration,
                beganAtMs = clock.now(),
                announcedDuringChain = chained && breakInfo.id in seenSuccessorIds,
            ),
        )
        this.knownSuccessorId = knownSuccessorId
        // Beginning a new break cancels a pending report, so only the transition out of the last
        // break of the run emits it.
        reportPending = false
    }

    /** Records a changed successor id while a run is in flight. */
    fun successorChanged(successorId: String?) {
        // Announcements before any break of the run, null ids and repeats of the current id are
        // not remembered, though the current id is still updated below.
        if (breaks.isNotEmpty() && successorId != null && successorId != knownSuccessorId) {
            seenSuccessorIds.add(successorId)
        }
        knownSuccessorId = successorId
    }

    fun breakEnded(breakId: String) {
        // Only the most recent entry with this id is ended, and a second end for it is ignored.
        val entry = breaks.lastOrNull { it.id == breakId }?.takeIf { it.endedAtMs == null } ?: return
        val now = clock.now()
        entry.endedAtMs = now
        // Played time is rounded to tenths of a second: 12345 ms gives 123.45 tenths, rounded to
        // 123, then 12.3 s; a clock going backwards yields 0.
        entry.playedSec = (max(0L, now - entry.beganAtMs) / MS_PER_TENTH).roundToLong() / TENTHS_PER_SECOND
        reportPending = true
    }

    fun transitionMeasured(measurement: BreakTransitionMeasurement) {
        when (measurement.kind) {
            BreakTransitionKind.BREAK_TO_BREAK -> {
                // The measured transition enters the most recent entry for its break.
                val entry = breaks.lastOrNull { it.id == measurement.breakId } ?: return
                // A measurement without a path is recorded as COLD.
                val path = measurement.path ?: BreakSwitchPath.COLD
                entry.path = path
                switches.add(ChainSwitchEntry(measurement.breakId, measurement.durationMs, path, measurement.leadMs))
            }
            // An out-of-break transition before any break of the run has ended is ignored, as are
            // all other transition kinds.
            BreakTransitionKind.OUT_OF_BREAK -> if (reportPending) {
                emitReport(contentResumeMs = measurement.durationMs)
            }
            else -> Unit
        }
    }

    /** Emits the in-flight run, if any, without a content-resume time. Idempotent. */
    fun flush() {
        // An empty run emits nothing, so repeated calls emit at most once.
        if (breaks.isEmpty()) return
        emitReport(null)
    }

    private fun emitReport(contentResumeMs: Long?) {
        val first = breaks.first()
        // If the last break has not ended, the current time closes the run; e.g. first began at
        // 1000 and last ended at 61000 gives totalMs 60000.
        val endAt = breaks.last().endedAtMs ?: clock.now()
        val report = BreakChainReport(
            chainId = first.id,
            breaks = breaks,
            switches = switches,
            contentResumeMs = contentResumeMs,
            totalMs = max(0L, endAt - first.beganAtMs),
        )
        breaks = ArrayList()
        switches = ArrayList()
        knownSuccessorId = null
        seenSuccessorIds.clear()
        // Recorder state is reset before onReport runs, so a callback that calls back into the
        // recorder starts from an empty run.
        reportPending = false
        onReport(report)
    }

    companion object {
        /**
         * Used to round played time to tenths of a second.
         */
        private const val MS_PER_TENTH = 100.0

        private const val TENTHS_PER_SECOND = 10.0
    }
}
