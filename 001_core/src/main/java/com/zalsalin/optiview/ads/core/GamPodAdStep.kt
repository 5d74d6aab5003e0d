/*
 * Holds one begin or end event for a single ad within a pod, including its position.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class GamPodAdStep(
    val type: GamPodAdStepType,
    val asset: Asset,
    val adIndex: Int,
    val totalAds: Int,
    val adPosition: Int? = null,
    val adId: String? = null,
    val creativeId: String? = null,
)
