/*
 * A sealed set of rendering outcomes for one break, so a `when` over BreakPlan must cover every
 * case; only Empty carries a reason.
 */
package com.zalsalin.optiview.ads.core

/**
 * Rendering plan for a break, decided from its schedulable [Asset]s.
 * `Empty.reason` tells why no playable asset was found.
 */
internal sealed interface BreakPlan {
  data class OverlayAssets(val assetIds: List<String>) : BreakPlan
  data class SharedSingle(val assetId: String) : BreakPlan
  data object OverlayBackdrop : BreakPlan
  data class SlateOnly(val durationSec: Double) : BreakPlan
  data class Empty(val reason: NoPlayableAssetReason?) : BreakPlan
}
