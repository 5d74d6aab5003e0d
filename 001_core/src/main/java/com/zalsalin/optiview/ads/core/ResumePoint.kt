package com.zalsalin.optiview.ads.core

/**
 * Resume-point model: whether to [resume] with a seek, the [position] and [offset],
 * where it came from ([source]) and whether it was [reconciled] to the ad duration.
 */
@OptiViewInternalApi
data class ResumePoint(
    val resume: Boolean,
    val position: Double,
    val offset: Double,
    val source: ResumePointSource,
    val reconciled: Boolean
)

/*
 * Computes the absolute content position where playback resumes after an ad break. The convenience
 * overload packs its arguments into ResumePointInputs without a seek position, so snapback never
 * applies through it. The main overload picks a distance from the snapback, client, manifest or
 * ad-duration source, sanitizes it, and may clamp it to adDuration. It then reports the result,
 * its source and whether clamping applied in a ResumePoint.
 */
@OptiViewInternalApi
public fun resolveResumePoint(
    anchor: Double,
    duration: Double,
    adDuration: Double,
    insertionType: AdInsertionType? = null,
    resumeOffset: Double? = null,
): ResumePoint = resolveResumePoint(
    ResumePointInputs(anchor, duration, adDuration, insertionType, resumeOffset),
)

/**
 * Resolves where content resumes after an ad break (positions are absolute
 * content times):
 *
 *   1. a finite seekPosition is returned as is (snapback);
 *   2. insertionType present -> duration, or 0 for an inserted ad;
 *   3. otherwise resumeOffset when present, else adDuration.
 *
 * Negative or non-finite distances become 0. Unless the distance came from
 * resumeOffset, a positive adDuration shorter than it replaces the distance.
 */
@OptiViewInternalApi
public fun resolveResumePoint(inputs: ResumePointInputs): ResumePoint {
    val (anchor, duration, adDuration, insertionType, resumeOffset, seekPosition) = inputs
    if (seekPosition != null && seekPosition.isFinite()) {
        // The offset can be negative: seekPosition 90 with anchor 100 gives offset -10 and resume
        // true, and only a seek exactly onto the anchor reports resume false.
        return ResumePoint(
            resume = seekPosition != anchor,
            position = seekPosition,
            offset = seekPosition - anchor,
            source = ResumePointSource.SNAPBACK,
            reconciled = false,
        )
    }
    // Provenance first (insertionType is load-bearing), value second.
    val source: ResumePointSource
    val distance: Double
    when {
        insertionType != null -> {
            source = ResumePointSource.CLIENT
            distance = if (insertionType == AdInsertionType.INSERTION) 0.0 else duration
        }
        resumeOffset != null -> {
            source = ResumePointSource.MANIFEST
            distance = resumeOffset
        }
        else -> {
            source = ResumePointSource.AD_DURATION
            distance = adDuration
        }
    }
    // NaN, infinities and negatives all collapse to 0, which later yields resume false and a
    // position equal to the anchor.
    val safeDistance = if (distance.isFinite() && distance >= 0) distance else 0.0
    // Reconciliation to adDuration never applies to a manifest resume offset.
    val clampable = source != ResumePointSource.MANIFEST &&
        adDuration.isFinite() && adDuration > 0 && safeDistance > 0 && adDuration < safeDistance
    // Example: a non-inserted client break with duration 45, adDuration 30 and anchor 100 clamps
    // to 30, giving position 130 and reconciled true, while a manifest offset of 45 stays 45 and
    // gives 145.
    val reconciledDistance = if (clampable) adDuration else null
    val finalDistance = reconciledDistance ?: safeDistance
    return ResumePoint(
        resume = finalDistance > 0,
        position = anchor + finalDistance,
        offset = finalDistance,
        source = source,
        reconciled = reconciledDistance != null,
    )
}
