package com.zalsalin.optiview.ads.sdk

/**
 * Snapshot of an ad start whose data is held until it is emitted.
 */
internal data class PendingAdStart(
    val assetId: String,
    val custom: Map<String, Any>,
    val companionCustom: Map<String, Any>?,
    val isVendor: Boolean,
    val baseSec: Double,
)
