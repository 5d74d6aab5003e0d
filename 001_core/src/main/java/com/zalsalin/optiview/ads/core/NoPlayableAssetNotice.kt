/*
 * Holds a break's id, why it has no playable asset, an optional format and its declared asset
 * count.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class NoPlayableAssetNotice(
    val breakId: String,
    val reason: NoPlayableAssetReason,
    val format: String?,
    val declaredAssetCount: Int
)
