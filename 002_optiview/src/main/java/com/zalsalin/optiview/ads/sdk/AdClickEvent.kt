/*
 * Records a click on an ad asset within a break, tagged ADCLICK; the click-through target, format
 * and full asset object are optional and default to null.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat

public data class AdClickEvent(
  public val break_: Break,
  public val assetId: String,
  public val clickThrough: String? = null,
  override val timestamp: Long,
  public val format: BreakFormat? = null,
  public val asset: Asset? = null,
) : OptiViewAdsEvent() {
  override val type: OptiViewAdsEventType = OptiViewAdsEventType.ADCLICK
}
