/*
 * Helpers used when a break starts. One reports an unrecognised L-shape anchor on the variant
 * chosen with the renderer's inputs; the other tells the chain recorder the break began. Each
 * early return makes a missing selection, anchor or unknown value a silent no-op.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.resolveLshapeAnchor
import com.zalsalin.optiview.ads.core.selectVariantDetailed

/** Diagnostic code for an unrecognised L-shape anchor. */
private const val LSHAPE_ANCHOR_UNKNOWN_CODE = "DA-BREAK-LSHAPE-ANCHOR-UNKNOWN"

/**
 * Fires [LSHAPE_ANCHOR_UNKNOWN_CODE] when the selected variant of [b] declares an
 * L-shape anchor that is not recognised; rendering falls back to `top_left`.
 * No-op when no variant is selected or the anchor is absent or recognised.
 * Routed through the diagnose callback in [deps].
 */
internal fun diagnoseLshapeAnchor(
    deps: BreakLifecycleDeps,
    b: Break,
) {
    // Selection uses the same inputs the renderer supplies, so the check applies to that
    // renderer's choice.
    val selection = selectVariantDetailed(b, deps.renderer.variantSelectionInputs())
    val chosen = selection.selected ?: return
    val resolution = resolveLshapeAnchor(chosen) ?: return
    val unknownValue = resolution.unknownValue ?: return
    deps.diagnose(
        LSHAPE_ANCHOR_UNKNOWN_CODE,
        "break ${b.id}: L-shape anchor \"$unknownValue\" is not recognised; rendering top_left.",
        mapOf("breakId" to b.id, "format" to chosen.format.value, "anchor" to unknownValue),
    )
}

/** Reports the start of [breakInfo] and its chained successor, if any, to the chain recorder. */
internal fun BreakLifecycleDeps.recordBreakBegan(
    breakInfo: Break,
    chained: Boolean,
) {
    // A break with no chained successor passes a null successor id to the recorder.
    val chainedSuccessor = breakScheduler.getChainedSuccessor(breakInfo.id)
    // When no recorder is configured, nothing is reported.
    breakChainRecorder?.breakBegan(breakInfo, chained, chainedSuccessor?.id)
}
