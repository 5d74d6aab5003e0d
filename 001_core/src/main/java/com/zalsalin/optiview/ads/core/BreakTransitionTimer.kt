/*
 * Measures how long each switch into, out of or between breaks takes: mark() opens a pending
 * transition, phase() stamps offsets within it, and settle() closes it and hands a measurement to
 * the callback. Only one transition is pending at a time, and a new mark() replaces it. For
 * break-to-break switches, noteOutgoingEnd() and noteSuccessorBuffered() must come before the
 * mark(), which consumes them to choose the start time and the switch path.
 */
package com.zalsalin.optiview.ads.core

/**
 * Times transitions between content and break playback and reports each settled one as a
 * [BreakTransitionMeasurement].
 */
@OptiViewInternalApi
class BreakTransitionTimer(
    private val clock: Clock = systemClock,
    private val onMeasurement: (BreakTransitionMeasurement) -> Unit,
) {
    /**
     * Null when nothing is being timed; phase() and settle() then do nothing.
     */
    private var pending: PendingTransition? = null

    /** Break-to-break anchors: the outgoing break's end and the buffered successor record. */
    private var outgoingEndMs: Long? = null
    /**
     * Only the latest buffered successor is kept; mark() uses it only when its id matches the
     * incoming break.
     */
    private var successor: SuccessorRecord? = null

    /**
     * Start timing a transition. A BREAK_TO_BREAK mark anchors at the recorded outgoing end
     * (or now) and takes its switch path from a matching buffered successor record; without
     * one it is a cold episode.
     */
    fun mark(kind: BreakTransitionKind, breakId: String) {
        val now = clock.now()
        if (kind == BreakTransitionKind.BREAK_TO_BREAK) {
            // Anchor at the previous break's recorded end when there is one; no matching
            // buffered successor record means a cold episode.
            val start = outgoingEndMs ?: now
            // A record for a different break is ignored and counts as COLD.
            val rec = successor?.takeIf { it.breakId == breakId }
            val path = when {
                rec == null -> BreakSwitchPath.COLD
                rec.late -> BreakSwitchPath.LATE_QUEUED
                else -> BreakSwitchPath.QUEUED
            }
            // leadMs is how long before the switch the successor was buffered: buffered at 1000ms
            // with the outgoing end at 1600ms gives 600; a buffer after the anchor gives 0.
            pending = PendingTransition(
                kind,
                breakId,
                start,
                path = path,
                leadMs = rec?.let { (start - it.bufferedAtMs).coerceAtLeast(0) },
            )
            // The handoff anchors are used once; a later BREAK_TO_BREAK without new notes starts
            // at now and is COLD.
            outgoingEndMs = null
            successor = null
            return
        }
        if (kind == BreakTransitionKind.INTO_BREAK) {
            // The entry transition starts fresh: discard any break-to-break handoff state.
            outgoingEndMs = null
            successor = null
        }
        // Non-break-to-break kinds start at now with no path or lead.
        pending = PendingTransition(kind, breakId, now)
    }

    /** Record when the current break really ended; a later BREAK_TO_BREAK mark anchors there. */
    fun noteOutgoingEnd(atMs: Long = clock.now()) {
        outgoingEndMs = atMs
    }

    /** Record that a successor break buffered. Last write wins. */
    fun noteSuccessorBuffered(breakId: String, late: Boolean) {
        // The buffered time comes from the clock at this call, and it is compared later with the
        // outgoing end.
        successor = SuccessorRecord(breakId, clock.now(), late)
    }

    /** Drop the buffered-successor record if it belongs to [breakId]. */
    fun noteSuccessorDropped(breakId: String) {
        if (successor?.breakId == breakId) successor = null
    }

    /** Record a named phase offset against the transition's start. */
    fun phase(name: String) {
        val p = pending ?: return
        val atMs = (clock.now() - p.startMs).coerceAtLeast(0)
        // Offsets are from the start and deltas from the previous phase: phases at 200ms and 350ms
        // give deltas 200 and 150; both are clamped at zero.
        val deltaMs = (atMs - (p.phases.lastOrNull()?.atMs ?: 0L)).coerceAtLeast(0)
        p.phases.add(TransitionPhase(name, atMs, deltaMs))
    }

    /** End the pending transition and report its duration, if it is one of [kinds]. */
    fun settle(vararg kinds: BreakTransitionKind) {
        val p = pending ?: return
        // A settle for other kinds leaves the pending transition running.
        if (p.kind !in kinds) return
        pending = null
        if (p.kind == BreakTransitionKind.OUT_OF_BREAK) {
            // Break handoff state retires with the break it described.
            outgoingEndMs = null
            successor = null
        }
        // The phase list is copied, so the measurement does not share the pending transition's
        // mutable list.
        onMeasurement(
            BreakTransitionMeasurement(
                p.kind,
                (clock.now() - p.startMs).coerceAtLeast(0),
                p.breakId,
                p.phases.toList(),
                p.path,
                p.leadMs,
            ),
        )
    }

    /** Drop any pending transition and buffered handoff. */
    fun reset() {
        pending = null
        outgoingEndMs = null
        successor = null
    }
}

/** The transition being timed; [phases] collects the stamped phase offsets. */
private class PendingTransition(
    val kind: BreakTransitionKind,
    val breakId: String,
    val startMs: Long,
    val path: BreakSwitchPath? = null,
    val leadMs: Long? = null,
) {
    val phases: MutableList<TransitionPhase> = mutableListOf()
}

/** A buffered successor: its break, when it buffered, and whether it buffered late. */
private data class SuccessorRecord(val breakId: String, val bufferedAtMs: Long, val late: Boolean)
