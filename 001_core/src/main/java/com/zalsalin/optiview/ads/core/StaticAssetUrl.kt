package com.zalsalin.optiview.ads.core

/**
 * An asset URL together with the asset parameters [applied] to it.
 */
@OptiViewInternalApi
public data class StaticAssetUrl(
  val url: String,
  val applied: AppliedAssetParameters,
)
