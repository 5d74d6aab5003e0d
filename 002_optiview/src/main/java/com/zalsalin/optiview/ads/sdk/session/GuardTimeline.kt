package com.zalsalin.optiview.ads.sdk.session

/**
 * Snapshot of the active break, the next break and the seconds left until the
 * next break; each value is null when unknown.
 */
internal data class GuardTimeline(
    val activeBreakId: String? = null,
    val nextBreakId: String? = null,
    val secondsUntilNextBreak: Double? = null,
)
