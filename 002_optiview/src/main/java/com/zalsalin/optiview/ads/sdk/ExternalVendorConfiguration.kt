/*
 * One external vendor configuration as handed to the app: the provider and its resolved asset
 * parameters.
 */
package com.zalsalin.optiview.ads.sdk

public data class ExternalVendorConfiguration(
    val provider: String,
    val assetParameters: Map<String, String>,
)
