/*
 * Carries one ad-break change: its steps, its action, and notice lists that default to empty.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
data class AdBreakTransition(
  val steps: List<AdBreakStep>,
  val action: AdBreakAction,
  val noPlayableAsset: List<NoPlayableAssetNotice> = emptyList(),
  val slateNotStarted: List<SlateNotStartedNotice> = emptyList(),
)
