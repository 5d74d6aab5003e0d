/*
 * Carries the ad-scoped third-quartile event: the break, asset id and timestamp, plus optional
 * format, asset and the ad's position within the break.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/**
 * Ad-scoped ThirdQuartile event.
 */
data class AdThirdQuartileEvent(
    val break_: Break,
    val assetId: String,
    override val timestamp: Long,
    val format: BreakFormat? = null,
    val asset: Asset? = null,
    val adIndex: Int? = null,
    val totalAds: Int? = null
) : OptiViewAdsEvent() {
    /**
     * Each event class fixes its own type constant.
     */
    override val type = OptiViewAdsEventType.ADTHIRDQUARTILE
}
