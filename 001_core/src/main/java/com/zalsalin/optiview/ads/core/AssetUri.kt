package com.zalsalin.optiview.ads.core

/**
 * A URI with optional targeting metadata.
 *
 * @property value The raw URI.
 * @property targeting Targeting metadata, or null when there is none.
 */
public data class AssetUri(
    val value: String,
    val targeting: Targeting? = null,
)
