/*
 * Event carrying mute state and volume level with its timestamp.
 */
package com.zalsalin.optiview.ads.sdk

data class VolumeChangeEvent(
    val muted: Boolean,
    val volume: Double,
    override val timestamp: Long,
) : OptiViewAdsEvent() {
    /**
     * Fixed per class, so every instance reports VOLUMECHANGE whatever its fields hold.
     */
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.VOLUMECHANGE
}
