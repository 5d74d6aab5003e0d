/*
 * Holds applied asset parameters with their unresolved macros and omitted parameters.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class AppliedAssetParameters(
  val params: Map<String, String>?,
  val unresolved: List<UnresolvedAssetParameterMacro>,
  val omitted: List<OmittedAssetParameter>,
)
