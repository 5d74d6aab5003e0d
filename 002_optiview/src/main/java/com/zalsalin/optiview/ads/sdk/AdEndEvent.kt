/*
 * Carries the end of one ad within a break, with its place as adIndex of totalAds and optional
 * format, asset and creative identifiers.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/** An ad has ended. */
data class AdEndEvent(
    val break_: Break,
    val assetId: String,
    val adIndex: Int,
    val totalAds: Int,
    override val timestamp: Long,
    val format: BreakFormat? = null,
    val asset: Asset? = null,
    val adId: String? = null,
    val creativeId: String? = null
) : OptiViewAdsEvent() {
    /**
     * Declared in the body, so this fixed tag stays out of the generated equals, hashCode, copy
     * and toString.
     */
    override val type = OptiViewAdsEventType.ADEND
}
