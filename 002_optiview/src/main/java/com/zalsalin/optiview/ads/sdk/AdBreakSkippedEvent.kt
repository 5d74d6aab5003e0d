/*
 * Packages a skipped ad break as an event value, with its reason required.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AdBreakSkipReason
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/**
 * An ad break was skipped for the given [reason].
 */
data class AdBreakSkippedEvent(
    val breakInfo: Break,
    val reason: AdBreakSkipReason,
    override val timestamp: Long,
    val format: BreakFormat? = null,
) : OptiViewAdsEvent() {
    /**
     * Unlike the other break events, the break is held in breakInfo, not break_.
     */
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.ADBREAKSKIPPED
}
