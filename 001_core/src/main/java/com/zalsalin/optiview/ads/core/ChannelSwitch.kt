package com.zalsalin.optiview.ads.core

/**
 * A detected channel switch between two manifests and the reason for it. Timebase-only changes
 * are reported too.
 */
@OptiViewInternalApi
data class ChannelSwitch(
    val previousChannelId: String?,
    val channelId: String?,
    val reason: AdChannelChangeReason,
)
