/*
 * Event telling that the external vendor configuration of a provider changed.
 */
package com.zalsalin.optiview.ads.sdk

public data class ExternalVendorConfigurationChangeEvent(
    val provider: String,
    override val timestamp: Long,
) : OptiViewAdsEvent() {
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.EXTERNALVENDORCONFIGURATIONCHANGE
}
