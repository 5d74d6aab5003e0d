package com.zalsalin.optiview.ads.core

/**
 * Macro-resolved vendor configuration plus the macro-binding outcome —
 * [unresolved] macros and [omitted] parameters. Pure data.
 */
@OptiViewInternalApi
data class ResolvedExternalVendorParameters(
    val configuration: ExternalVendorConfiguration,
    val unresolved: List<UnresolvedAssetParameterMacro>,
    val omitted: List<OmittedAssetParameter>
)
