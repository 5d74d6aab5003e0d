/*
 * One scheduled break: id, position, optional start seconds or date, duration, played flag.
 */
package com.zalsalin.optiview.ads.sdk

data class ScheduledBreak(
    val id: String,
    val position: ScheduledBreakPosition,
    val startSec: Double?,
    val startDate: String?,
    val durationSec: Double,
    val played: Boolean
)
