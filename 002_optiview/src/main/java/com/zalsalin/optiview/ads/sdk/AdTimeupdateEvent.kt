/*
 * Carries one progress tick for an ad: current position and duration together with the break,
 * asset id and timestamp, with format and asset optional.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/** Ad-scoped timeupdate. */
data class AdTimeupdateEvent(
    val break_: Break,
    val assetId: String,
    val currentTime: Double,
    val duration: Double,
    override val timestamp: Long,
    val format: BreakFormat? = null,
    val asset: Asset? = null
) : OptiViewAdsEvent() {
    override val type = OptiViewAdsEventType.ADTIMEUPDATE
}
