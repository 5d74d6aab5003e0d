/*
 * Holds a transition style and length, plus the duration actually applied.
 */
package com.zalsalin.optiview.ads.sdk

data class TransitionConfig(
    val type: TransitionType = TransitionType.FADE,
    /** Effective duration is 0 when [type] is [TransitionType.NONE]. */
    val durationMs: Long = DEFAULT_TRANSITION_MS,
) {
    /**
     * Negative lengths clamp to 0, so a FADE with -50 gives 0 and one with 300 gives 300.
     */
    val effectiveDurationMs: Long
        get() = if (type == TransitionType.NONE) 0 else durationMs.coerceAtLeast(0)
}
