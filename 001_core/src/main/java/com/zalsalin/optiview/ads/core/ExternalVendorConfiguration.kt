/*
 * Holds one external provider name with its asset parameter strings.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class ExternalVendorConfiguration(
    val provider: String,
    val assetParameters: Map<String, String>,
)
