/*
 * Decides whether a break's sequenced plan has nothing playable on a given renderer. It layers a
 * GAM-availability check on top of the core plan-level check and lets a renderer slate cancel the
 * GAM result.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Asset
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.EffectiveInsertionMode
import com.zalsalin.optiview.ads.core.NoPlayableAssetReason
import com.zalsalin.optiview.ads.core.SeqBreak
import com.zalsalin.optiview.ads.core.breakPlanEmptyReason
import com.zalsalin.optiview.ads.sdk.AdRenderer

/**
 * Reason why the break plan in [seqPreview] is empty for [renderer], or `null`
 * when it can be played.
 *
 * The plan-level reason from [breakPlanEmptyReason] (with the renderer's slate
 * predicate) takes precedence. Otherwise, when every asset the plan references
 * is a GAM vendor asset and the renderer's GAM session is unavailable,
 * [NoPlayableAssetReason.NO_ASSETS] is returned unless a slate fills the break.
 *
 * [effectiveDurationSec] is passed to the renderer's slate predicate.
 */
internal fun breakPlanEmptyReasonForRenderer(
    breakInfo: Break,
    seqPreview: SeqBreak,
    renderer: AdRenderer,
    effectiveDurationSec: Double? = null,
): NoPlayableAssetReason? {
    // Only assets whose ids appear in the preview plan are considered; the assets of every variant
    // are searched.
    val previewIds = seqPreview.assetIds.toSet()
    val referenced: List<Asset> =
        breakInfo.variants
            .flatMap { it.assets }
            .filter { it.id in previewIds }
    // An empty reference list never counts as all-GAM, so a plan matching no assets cannot produce
    // the GAM reason.
    val allGamRequired =
        referenced.isNotEmpty() &&
            referenced.all { it.type == GAM_TYPE && it.vendor == GAM_VENDOR }
    // Example: the plan references two vendor/gam assets and the GAM session is unavailable,
    // giving NO_ASSETS; one non-GAM asset among them makes this null.
    val gamReason =
        if (renderer.isGamSessionUnavailable() && allGamRequired) NoPlayableAssetReason.NO_ASSETS else null
    val slateFillsEmptyBreak = renderer.slateFillsEmptyBreak(breakInfo, effectiveDurationSec)
    // The core reason always wins. A slate that fills the break suppresses only the GAM reason.
    return breakPlanEmptyReason(
        seqPreview,
        EffectiveInsertionMode.OVERLAY,
        slateFillsEmptyBreak,
    ) ?: if (slateFillsEmptyBreak) null else gamReason
}

private const val GAM_TYPE = "vendor"

private const val GAM_VENDOR = "gam"
