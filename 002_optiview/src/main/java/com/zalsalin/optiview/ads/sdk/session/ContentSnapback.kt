/*
 * Sets up VOD snapback on seek. The scheduler asks this code whether each break is eligible and
 * which format it has, using the renderer's variant selection. Only breaks whose overlay plan is
 * non-empty, while the flag is on, can snap back. The seek handler runs the viewer-seek callback
 * before it forwards the seek to the scheduler.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.BreakFormat
import com.zalsalin.optiview.ads.core.BreakScheduler
import com.zalsalin.optiview.ads.core.EffectiveInsertionMode
import com.zalsalin.optiview.ads.core.breakPlanEmptyReason
import com.zalsalin.optiview.ads.core.buildSeqBreak
import com.zalsalin.optiview.ads.core.selectVariantDetailed
import com.zalsalin.optiview.ads.sdk.AdRenderer

/** Enables snapback on seek for [scheduler] with format resolution and eligibility from [renderer]. */
internal fun configureVodSnapback(
    scheduler: BreakScheduler,
    renderer: AdRenderer,
    enabled: () -> Boolean,
) {
    // The enabled flag is read each time eligibility is checked, not once here, so later toggles
    // take effect without reconfiguring.
    scheduler.setSnapbackOnSeek(
        true,
        selectFormat = { b -> resolveBreakFormat(renderer, b) },
        canPlay = { b -> shouldSnapBack(enabled, renderer, b) },
    )
}

/** Seek handler that calls [onViewerSeek] and then [BreakScheduler.notifySeeked]. */
internal fun contentSnapbackHandler(
    scheduler: BreakScheduler,
    onViewerSeek: () -> Unit,
): (Any?) -> Unit = { event -> handleViewerSeek(onViewerSeek, scheduler, event) }

/** Notifies the viewer-seek callback, then forwards the seek to the scheduler. */
private fun handleViewerSeek(
    onViewerSeek: () -> Unit,
    scheduler: BreakScheduler,
    event: Any?,
) {
    // This runs first, so whatever it updates is already in place when the scheduler handles the
    // seek.
    onViewerSeek()
    scheduler.notifySeeked()
}

/** Snapback applies only when enabled and the break's overlay plan is not empty. */
private fun shouldSnapBack(
    enabled: () -> Boolean,
    renderer: AdRenderer,
    breakInfo: Break,
): Boolean =
    enabled() &&
        breakPlanEmptyReason(
            buildSeqBreak(breakInfo, EffectiveInsertionMode.OVERLAY, renderer.variantSelectionInputs()),
            EffectiveInsertionMode.OVERLAY,
        ) == null

/**
 * Format of the selected variant, [BreakFormat.SINGLE] when only a
 * device-qualified variant exists, or `null` when no variant qualifies.
 */
private fun resolveBreakFormat(
    renderer: AdRenderer,
    breakInfo: Break,
): BreakFormat? {
    // Three cases are tried in order. The selected variant's format wins; if only a
    // device-qualified variant exists, the format is SINGLE; otherwise the result is null.
    val selection = selectVariantDetailed(breakInfo, renderer.variantSelectionInputs())
    selection.selected?.format?.let { return it }
    if (selection.deviceQualified != null) return BreakFormat.SINGLE
    return null
}
