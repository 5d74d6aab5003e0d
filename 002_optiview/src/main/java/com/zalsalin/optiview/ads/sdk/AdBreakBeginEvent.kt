/*
 * Packages an ad break start as an event value.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/**
 * An ad break begins. [elapsedSec] defaults to the start of the break and
 * [remainingSec] to the break's full duration.
 */
data class AdBreakBeginEvent(
    val break_: Break,
    override val timestamp: Long,
    val tuneIn: TuneInInfo? = null,
    val format: BreakFormat? = null,
    val elapsedSec: Double = 0.0,
    val remainingSec: Double = break_.duration,
) : OptiViewAdsEvent() {
    /**
     * remainingSec takes its default from break_.duration, separate from elapsedSec: passing
     * elapsedSec 10.0 for a 30.0 break still leaves remainingSec at 30.0.
     */
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.ADBREAKBEGIN
}
