/*
 * Describes a break by id, format and asset ids; declaredAssetCount defaults to the list size.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class SeqBreak(
    val id: String,
    val format: String?,
    val assetIds: List<String>,
    val noPlayReason: NoPlayableAssetReason? = null,
    val declaredAssetCount: Int = assetIds.size,
)
