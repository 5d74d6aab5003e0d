package com.zalsalin.optiview.ads.core

/** One finished transition as reported to [BreakTransitionTimer]'s callback. */
@OptiViewInternalApi
data class BreakTransitionMeasurement(
    val kind: BreakTransitionKind,
    val durationMs: Long,
    val breakId: String,
    val phases: List<TransitionPhase> = emptyList(),
    /** Break-to-break only: the switch path this transition took. */
    val path: BreakSwitchPath? = null,
    /** Break-to-break only: buffered-to-switched lead time for the QUEUED/LATE_QUEUED paths. */
    val leadMs: Long? = null,
)
