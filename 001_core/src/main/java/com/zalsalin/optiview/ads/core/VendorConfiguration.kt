package com.zalsalin.optiview.ads.core

/**
 * Vendor configuration: a vendor type and its configuration values.
 *
 * @property type The vendor type identifier
 * @property values Vendor-specific configuration values
 */
data class VendorConfiguration(
    /** The vendor type identifier. */
    val type: String,

    /** Vendor-specific configuration values. */
    val values: Map<String, Any?>
)
