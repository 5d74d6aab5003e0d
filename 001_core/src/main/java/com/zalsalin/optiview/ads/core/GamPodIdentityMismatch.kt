/*
 * Pairs a field name with its asset-side and session-side string values.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class GamPodIdentityMismatch(
    val field: String,
    val assetValue: String,
    val sessionValue: String,
)
