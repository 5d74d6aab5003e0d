package com.zalsalin.optiview.ads.core

/**
 * Outcome of deciding whether a break is filled with a slate.
 */
sealed interface SlateFillDecision {
    /** Fill with a slate for [durationSec]. */
    data class Fill(val durationSec: Double) : SlateFillDecision

    /** Keep the break as-is. */
    data class Skip(val reason: SlateSkipReason, val remainingSec: Double) : SlateFillDecision
}
