package com.zalsalin.optiview.ads.core

/**
 * Which Media Source implementations are available.
 */
@OptiViewInternalApi
data class MediaSourceCapabilities(
    val hasNativeMse: Boolean,
    val hasManagedMediaSource: Boolean,
)
