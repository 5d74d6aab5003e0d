/*
 * Bundles accepted vendor entries, repeated provider names and the invalid-entry count.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class ExternalVendorConfigurationsResult(
    val entries: List<ExternalVendorConfiguration>,
    val duplicateProviders: List<String>,
    val invalidCount: Int,
)
