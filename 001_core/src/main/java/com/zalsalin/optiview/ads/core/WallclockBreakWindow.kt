/*
 * Groups three Double values for a wallclock break window; computes nothing.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class WallclockBreakWindow(
    val anchor: Double,
    val resumeTarget: Double,
    val sampleLateSec: Double
)
