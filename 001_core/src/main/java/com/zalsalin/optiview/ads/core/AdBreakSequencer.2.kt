/*
 * Turns a raw Break into a SeqBreak by choosing which variant's assets will play, then maps that
 * SeqBreak to a BreakPlan for the insertion mode. buildSeqBreak fixes the format, asset ids and
 * any no-play reason. computePlan reads only those fields, and the chain walk and the empty-reason
 * check both go through it, so every caller shares one plan decision.
 */
package com.zalsalin.optiview.ads.core

/** Sequences [brk] for [mode], picking the variant whose assets the break will play. */
@OptiViewInternalApi
fun buildSeqBreak(
  brk: Break,
  mode: EffectiveInsertionMode = EffectiveInsertionMode.OVERLAY,
  inputs: VariantSelectionInputs = VariantSelectionInputs(),
): SeqBreak {
  // Counts assets over every variant, not just the chosen one: variants holding 2 and 3 assets
  // give 5 whichever is picked.
  val totalAssets = brk.variants.sumOf { it.assets.size }
  if (brk.variants.isEmpty()) {
    return SeqBreak(brk.id, null, emptyList(), NoPlayableAssetReason.NO_VARIANT, 0)
  }
  // No format gate on the shared-element path: every known break format is accepted there.
  val effective =
    if (mode == EffectiveInsertionMode.SHARED_ELEMENT) {
      inputs.copy(playableFormats = KNOWN_BREAK_FORMATS)
    } else {
      inputs
    }
  val selection = selectVariantDetailed(brk, effective)
  selection.selected?.let { variant ->
    return SeqBreak(brk.id, variant.rawFormat, variant.assets.map { it.id }, null, totalAssets)
  }
  // Fallback when nothing is selected: the device-qualified variant plays only its first asset, so
  // 3 ids shrink to 1.
  val deviceQualified = selection.deviceQualified
  if (deviceQualified != null) {
    return SeqBreak(
      brk.id,
      deviceQualified.rawFormat,
      deviceQualified.assets.map { it.id }.take(1),
      null,
      totalAssets,
    )
  }
  return SeqBreak(brk.id, null, emptyList(), NoPlayableAssetReason.NO_QUALIFYING_VARIANT, totalAssets)
}

/** Maps a sequenced break to its playback plan for the given mode. */
private fun computePlan(seqBreak: SeqBreak, mode: EffectiveInsertionMode): BreakPlan {
  // A reason set during sequencing wins before format or mode are looked at.
  seqBreak.noPlayReason?.let { return BreakPlan.Empty(it) }
  if (mode == EffectiveInsertionMode.SHARED_ELEMENT) {
    return when {
      // lshape_content breaks are skipped on the shared-element path.
      seqBreak.format == "lshape_content" ->
        BreakPlan.Empty(NoPlayableAssetReason.LSHAPE_CONTENT_SKIPPED)
      else ->
        seqBreak.assetIds.firstOrNull()
          ?.let { BreakPlan.SharedSingle(it) }
          ?: BreakPlan.Empty(NoPlayableAssetReason.NO_ASSETS)
    }
  }
  return when {
    // Checked before the asset list, so an lshape_content break with no asset ids still yields a
    // backdrop.
    seqBreak.format == "lshape_content" -> BreakPlan.OverlayBackdrop
    seqBreak.assetIds.isNotEmpty() -> BreakPlan.OverlayAssets(seqBreak.assetIds)
    else -> BreakPlan.Empty(NoPlayableAssetReason.NO_ASSETS)
  }
}

/**
 * Follows [lookup] from the break after [seqBreak] to the first break whose plan is not Empty
 * and returns `(breakId, assetId)` of its first asset. Returns `null` if that plan has no asset,
 * the chain ends, or it loops back to a break already visited.
 */
internal fun findFirstPlayableAsset(
  seqBreak: SeqBreak,
  lookup: (String) -> SeqBreak?,
  mode: EffectiveInsertionMode,
): Pair<String, String>? {
  // Seeded with the start id so a chain that leads back to it stops.
  val visited = mutableSetOf(seqBreak.id)
  // The sequence ends when lookup gives null or an id repeats, and it is lazy, so plans are
  // computed only up to the first non-Empty one; for A→B→C with B Empty, C is returned.
  val (brk, plan) =
    generateSequence(lookup(seqBreak.id)) { brk -> lookup(brk.id) }
      .takeWhile { visited.add(it.id) }
      .map { it to computePlan(it, mode) }
      .firstOrNull { it.second !is BreakPlan.Empty } ?: return null
  // An OverlayBackdrop plan also ends the search, and it yields null because it has no asset.
  return when (plan) {
    is BreakPlan.OverlayAssets -> brk.id to plan.assetIds[0]
    is BreakPlan.SharedSingle -> brk.id to plan.assetId
    else -> null
  }
}

/**
 * Returns why [brk] has nothing to play in [mode], or `null` if it is playable. A break without
 * assets is not reported when the slate fills it.
 */
@OptiViewInternalApi
fun breakPlanEmptyReason(
  brk: SeqBreak,
  mode: EffectiveInsertionMode,
  slateFillsBreak: Boolean = false,
): NoPlayableAssetReason? {
  val reason = (computePlan(brk, mode) as? BreakPlan.Empty)?.reason
  // Only NO_ASSETS is hidden by the slate; other reasons, such as a skipped lshape_content break,
  // are still returned.
  return if (slateFillsBreak && reason == NoPlayableAssetReason.NO_ASSETS) null else reason
}

/** True when the started asset is the last one the plan schedules. */
private fun isPlayingLastAsset(plan: BreakPlan, assetIndex: Int, assetStarted: Boolean): Boolean =
  assetStarted &&
    (plan is BreakPlan.SharedSingle ||
      (plan is BreakPlan.OverlayAssets && assetIndex == plan.assetIds.size - 1))
