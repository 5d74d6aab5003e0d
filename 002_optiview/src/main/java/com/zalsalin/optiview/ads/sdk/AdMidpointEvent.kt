/*
 * Carries a midpoint notification for the playing ad or break; the break and asset id are always
 * set, while format, asset and position within the break default to null when unknown.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/**
 * Fired when the current ad / break has reached its midpoint.
 */
data class AdMidpointEvent(
    /** The parent break. */
    val break_: Break,

    /** Identifier of the played asset. */
    val assetId: String,

    /** Time when the event was emitted. */
    override val timestamp: Long,

    /** Break format, when known. */
    val format: BreakFormat? = null,

    /** The ad asset that just reached the midpoint, when known. */
    val asset: Asset? = null,

    /** Index of the asset within the break's play. */
    val adIndex: Int? = null,

    /** Total number of assets in the break's play. */
    val totalAds: Int? = null,
) : OptiViewAdsEvent() {

    /**
     * Every instance reports ADMIDPOINT; because this property is declared in the body rather than
     * the constructor, it is left out of equals, hashCode, toString and copy.
     */
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.ADMIDPOINT
}
