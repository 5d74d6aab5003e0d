package com.zalsalin.optiview.ads.sdk

/** GAM-specific summary: whether asset parameters are present, plus the stream activity monitor id (when supplied). */
data class GamSummary(
    val hasAssetParameters: Boolean,
    val streamActivityMonitorId: String? = null
)
