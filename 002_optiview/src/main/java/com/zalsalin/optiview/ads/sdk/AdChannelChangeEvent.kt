/*
 * Reports a switch of ad channel, carrying both the previous and new channel IDs and delivery
 * modes, plus the reason and manifest URL, tagged ADCHANNELCHANGE with its timestamp.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AdChannelChangeReason
import com.zalsalin.optiview.ads.core.SessionDeliveryMode

public data class AdChannelChangeEvent(
  public val previousChannelId: String?,
  public val channelId: String?,
  public val eventId: String?,
  public val reason: AdChannelChangeReason,
  public val manifestUrl: String,
  public val previousDeliveryMode: SessionDeliveryMode,
  public val deliveryMode: SessionDeliveryMode,
  override val timestamp: Long,
) : OptiViewAdsEvent() {
  override val type: OptiViewAdsEventType = OptiViewAdsEventType.ADCHANNELCHANGE
}
