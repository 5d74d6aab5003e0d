package com.zalsalin.optiview.ads.core

/**
 * A scheduled, time-bounded window that narrows the active manifest's ad configuration while the
 * viewer's wall-clock position falls inside it.
 *
 * The overrides are applied by [resolveEventManifest].
 */
data class ChannelEvent(
    val id: String,
    val start: String,
    val end: String,
    val adStartDelay: Double? = null,
    val delivery: List<DeliveryRule>? = null,
    val vendorConfiguration: List<VendorConfiguration>? = null,
)
