/*
 * Wraps an AdBreakStatus snapshot as an event tagged ADBREAKSTATUS with its timestamp.
 */
package com.zalsalin.optiview.ads.sdk

public data class AdBreakStatusEvent(
  val status: AdBreakStatus,
  override val timestamp: Long,
) : OptiViewAdsEvent() {
  override val type: OptiViewAdsEventType = OptiViewAdsEventType.ADBREAKSTATUS
}
