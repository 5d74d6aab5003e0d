/*
 * Reports an ad failure from a playback source with its Throwable; break_ and assetId are
 * nullable, so an error can be raised without a known break or asset.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

/** Ad error event. */
data class AdErrorEvent(
    val source: PlaybackSource,
    val break_: Break?,
    val assetId: String?,
    val error: Throwable,
    override val timestamp: Long,
    val format: BreakFormat? = null,
    val asset: Asset? = null
) : OptiViewAdsEvent() {
    /**
     * Constant tag, the same for every instance, that marks the event kind.
     */
    override val type = OptiViewAdsEventType.ADERROR
}
