/*
 * Tracks the ad currently open in a pod, mirroring the step fields.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class GamPodCurrentAd(
    val asset: Asset,
    val adIndex: Int,
    val totalAds: Int,
    val adPosition: Int? = null,
    val adId: String? = null,
    val creativeId: String? = null,
)
