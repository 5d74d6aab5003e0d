/*
 * Event for a wait in playback, tied to a source and optionally a break and asset.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break

/**
 * The asset defaults to null, so callers may give only the id.
 */
data class WaitingEvent(
    val source: PlaybackSource,
    val break_: Break?,
    val assetId: String?,
    override val timestamp: Long,
    val asset: Asset? = null,
) : OptiViewAdsEvent() {
    /**
     * Always WAITING.
     */
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.WAITING
}
