package com.zalsalin.optiview.ads.core

/** GAM pod ad metadata; every field is optional. */
data class GamPodAdInfo(
    val adPosition: Double? = null,
    val totalAds: Double? = null,
    val adId: String? = null,
    val creativeId: String? = null,
    val duration: Double? = null,
)
