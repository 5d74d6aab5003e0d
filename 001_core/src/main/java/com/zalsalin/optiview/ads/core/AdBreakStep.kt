package com.zalsalin.optiview.ads.core

/** One step of an [AdBreakTransition]. */
@OptiViewInternalApi
data class AdBreakStep(
  val type: String,
  val breakId: String,
  val assetId: String? = null,
  val adIndex: Int? = null,
  val totalAds: Int? = null,
  val format: String? = null,
)
