/*
 * Packages an ad break end as an event value.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/**
 * An ad break has ended.
 */
data class AdBreakEndEvent(
    val break_: Break,
    override val timestamp: Long,
    val format: BreakFormat? = null,
) : OptiViewAdsEvent() {
    /**
     * Fixed to ADBREAKEND for every instance.
     */
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.ADBREAKEND
}
