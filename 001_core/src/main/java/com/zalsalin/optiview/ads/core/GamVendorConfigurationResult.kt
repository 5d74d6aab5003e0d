package com.zalsalin.optiview.ads.core

/**
 * Result of reading the GAM vendor configuration of a break manifest.
 */
@OptiViewInternalApi
public data class GamVendorConfigurationResult(
    val identity: GamSessionIdentity?,
    val reason: GamVendorConfigurationReason,
    val unknownTypes: List<String>,
    val duplicateGam: Boolean,
    public val sgaiAssetParameters: Map<String, String>? = null,
    public val ssai: StitchedStreamVendor? = null,
)
