package com.zalsalin.optiview.ads.core

/**
 * An ad asset with its media details, parameters and optional companion.
 */
data class Asset(
    val id: String,
    val type: String? = null,
    val uri: String? = null,
    val uris: List<AssetUri>? = null,
    val mediaType: String? = null,
    val duration: Double? = null,
    val vendor: String? = null,
    val vendorParameters: Map<String, Any?>? = null,
    val assetParameters: Map<String, String>? = null,
    val companion: Asset? = null,
    val interaction: Interaction? = null,
    val mimeType: String? = null
)
