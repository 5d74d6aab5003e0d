package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.EffectiveInsertionMode
import com.zalsalin.optiview.ads.core.MetadataCueTracker
import com.zalsalin.optiview.ads.core.ScheduledBreaksTracker
import com.zalsalin.optiview.ads.core.buildSeqBreak
import com.zalsalin.optiview.ads.sdk.AdRenderer
import com.zalsalin.optiview.ads.sdk.ScheduledBreak
import com.zalsalin.optiview.ads.sdk.ScheduledBreakPosition

/**
 * Creates a [ScheduledBreaksTracker] that emits the breaks as public
 * [ScheduledBreak]s, treats a break as renderable only when the renderer gets a
 * non-empty plan for it, and maps PTS to media time through the current
 * [MetadataCueTracker] when there is one.
 */
internal fun createScheduledBreaksTracker(
    renderer: AdRenderer,
    cues: () -> MetadataCueTracker?,
    emit: (List<ScheduledBreak>) -> Unit,
): ScheduledBreaksTracker =
    ScheduledBreaksTracker(
        emit = { breaks ->
            emit(breaks.map { ScheduledBreak(it.id, ScheduledBreakPosition.valueOf(it.position.name), it.startSec, it.startDate, it.durationSec, it.played) })
        },
        canPlay = { breakInfo ->
            val prepared = buildSeqBreak(breakInfo, EffectiveInsertionMode.OVERLAY, renderer.variantSelectionInputs())
            breakPlanEmptyReasonForRenderer(breakInfo, prepared, renderer) == null
        },
        mapPts = { pts -> cues()?.mediaTimeForPts(pts) ?: pts },
    )

/** Converts the tracker's breaks to the public [ScheduledBreak] type. */
internal fun ScheduledBreaksTracker.publicBreaks(): List<ScheduledBreak> =
    get().map { ScheduledBreak(it.id, ScheduledBreakPosition.valueOf(it.position.name), it.startSec, it.startDate, it.durationSec, it.played) }
