/*
 * Decides whether external playback may go ahead, checking an active break before an upcoming one
 * and allowing it when neither applies.
 */
@file:JvmName("ExternalPlaybackGuardKt")

package com.zalsalin.optiview.ads.core

/** Blocks external playback during an active break or when the next break is within the block window. */
@OptiViewInternalApi
fun decideExternalPlaybackGuard(input: ExternalPlaybackGuardInput): ExternalPlaybackGuardDecision {
    val activeBreakId = input.activeBreakId
    val nextBreakId = input.nextBreakId
    val secondsUntilNextBreak = input.secondsUntilNextBreak
    return when {
        // An active break wins even when another break is also imminent, so the active break's id
        // is the one reported.
        activeBreakId != null -> ExternalPlaybackGuardDecision(
            allowed = false,
            reason = ExternalPlaybackBlockReason.BREAK_ACTIVE,
            breakId = activeBreakId,
        )
        // The window is inclusive: with blockBeforeBreakSec 5, a break 5.0 seconds away blocks; a
        // missing id or countdown never blocks.
        nextBreakId != null && secondsUntilNextBreak != null &&
            secondsUntilNextBreak <= input.blockBeforeBreakSec -> ExternalPlaybackGuardDecision(
            allowed = false,
            reason = ExternalPlaybackBlockReason.BREAK_IMMINENT,
            breakId = nextBreakId,
        )
        else -> ExternalPlaybackGuardDecision(allowed = true)
    }
}
