package com.zalsalin.optiview.ads.sdk

/**
 * Snapshot of an ad start whose data is held until it is emitted.
 */
internal data class PendingAdStart(
    val assetId: String,
    val assetStartPayload: Map<String, Any?>,
    val companionFields: Map<String, Any?>?,
    val isVendor: Boolean,
    val baseSec: Double,
)
