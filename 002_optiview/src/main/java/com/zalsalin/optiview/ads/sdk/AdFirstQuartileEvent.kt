/*
 * Signals that the first quartile of an ad in a break has played; unlike AdEndEvent, the pod
 * position and count are optional and default to null.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/** The first quartile of an ad has played. */
data class AdFirstQuartileEvent(
    val break_: Break,
    val assetId: String,
    override val timestamp: Long,
    val format: BreakFormat? = null,
    val asset: Asset? = null,
    /** Position of this ad within its ad pod, if known. */
    val adIndex: Int? = null,
    /** Total number of ads in this ad pod, if known. */
    val totalAds: Int? = null
) : OptiViewAdsEvent() {
    /**
     * Kept in the class body, so copy cannot change it and equality rests only on the constructor
     * fields.
     */
    override val type = OptiViewAdsEventType.ADFIRSTQUARTILE
}
