/*
 * Packages an ad start as an immutable event value; break, asset id and position are required,
 * while format, asset and ad identifiers stay null when unknown.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/**
 * An ad within [break_] begins; [adIndex] / [totalAds] locate it among the
 * break's ads.
 */
data class AdBeginEvent(
    val break_: Break,
    val assetId: String,
    val adIndex: Int,
    val totalAds: Int,
    override val timestamp: Long,
    val format: BreakFormat? = null,
    val asset: Asset? = null,
    val adId: String? = null,
    val creativeId: String? = null,
    val podPosition: Int? = null,
) : OptiViewAdsEvent() {
    /**
     * Declared in the body, so it stays out of equals, hashCode, copy and toString.
     */
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.ADBEGIN
}
