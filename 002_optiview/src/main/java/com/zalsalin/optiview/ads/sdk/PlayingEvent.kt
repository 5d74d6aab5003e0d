/*
 * Event of type PLAYING that reports playback from a source, with the current break, asset id and
 * asset when known.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break

data class PlayingEvent(
    val source: PlaybackSource,
    val break_: Break?,
    val assetId: String?,
    override val timestamp: Long,
    val asset: Asset? = null,
) : OptiViewAdsEvent() {
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.PLAYING
}
