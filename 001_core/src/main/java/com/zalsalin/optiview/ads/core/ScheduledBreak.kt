package com.zalsalin.optiview.ads.core

/**
 * A scheduled ad break, placed by [startSec] or [startDate].
 */
public data class ScheduledBreak(
    val id: String,
    val position: ScheduledBreakPosition,
    val startSec: Double?,
    val startDate: String?,
    val durationSec: Double,
    val played: Boolean,
)
