package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AssetParameterMacroValue
import com.zalsalin.optiview.ads.core.BreakManifest

/** External ad-vendor configuration. */
data class OptiViewAdsExternalVendorsConfig(
    val manifestUrl: String,
    val assetParameters: Map<String, String> = emptyMap(),
    val assetParameterMacros: Map<String, () -> String> = emptyMap(),
    val assetParameterMacroValues: Map<String, () -> AssetParameterMacroValue> = emptyMap(),
    val interceptManifestRequest: (suspend (request: ManifestRequest, ctx: ManifestRequestContext) -> ManifestRequestResult)? = null,
    val interceptManifestResponse: (suspend (manifest: BreakManifest, ctx: ManifestInterceptContext) -> BreakManifest)? = null,
    val debug: Boolean = false,
)
